package javax.microedition.media;

/**
 * A player that cannot do what is asked in its state.
 */
public class MediaException extends Exception {

	/**
	 * The reason becomes the exception message.
	 */
	public MediaException(String reason) {
		super(reason);
	}
}
