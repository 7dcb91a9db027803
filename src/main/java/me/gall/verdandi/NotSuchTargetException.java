/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package me.gall.verdandi;

/**
 * 找不到可用的分享组件或目标客户端
 */
public class NotSuchTargetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotSuchTargetException(String message) {
		super(message);
	}
}
