package me.gall.skuld.adapter;

/**
 * Thrown by an adapter for a feature its platform does not offer.
 */
public class FeatureNotSupportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public FeatureNotSupportException(String message) {
		super(message);
	}
}
