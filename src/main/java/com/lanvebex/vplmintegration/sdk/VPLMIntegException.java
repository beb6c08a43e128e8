package com.lanvebex.vplmintegration.sdk;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The exception of the integration. It is a MatrixException, so callers that only declare the
 * host's exception can let it through. The localized forms take their message from the program's
 * string resources: the key is looked up in the bundle {@code <bundle>.properties} on the
 * classpath and formatted with the arguments; a missing bundle or key gives the key itself.
 */
public class VPLMIntegException extends MatrixException
{
	private static final long serialVersionUID = 1L;

	public VPLMIntegException()
	{
		super();
	}

	public VPLMIntegException(String message)
	{
		super(message);
	}

	/**
	 * Wraps any failure (host exception, runtime exception, another VPLMIntegException); the
	 * message is the cause's message.
	 */
	public VPLMIntegException(Throwable cause)
	{
		super(cause);
	}

	public VPLMIntegException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param context the host context (the message is resolved for the default locale)
	 * @param cause the failure behind this one, or null
	 * @param bundle base name of the string resources, e.g. "emxVPLMSynchroStringResource"
	 * @param key key of the message in that bundle
	 */
	public VPLMIntegException(Context context, Throwable cause, String bundle, String key)
	{
		this(context, cause, bundle, key, null);
	}

	/**
	 * @param context the host context (the message is resolved for the default locale)
	 * @param cause the failure behind this one, or null
	 * @param bundle base name of the string resources, e.g. "emxVPLMSynchroStringResource"
	 * @param key key of the message in that bundle
	 * @param args values for the {0}, {1} ... placeholders of the message, or null
	 */
	public VPLMIntegException(Context context, Throwable cause, String bundle, String key, Object[] args)
	{
		super(resolveMessage(bundle, key, args), cause);
	}

	/**
	 * @return the message of key in bundle formatted with args; the key itself when the bundle or
	 *         the key cannot be found
	 */
	private static String resolveMessage(String bundle, String key, Object[] args)
	{
		if (key == null)
			return null;
		String pattern = null;
		if (bundle != null && !bundle.isEmpty()) {
			try {
				pattern = ResourceBundle.getBundle(bundle).getString(key);
			} catch (MissingResourceException e) {
				pattern = null;
			}
		}
		if (pattern == null)
			return key;
		try {
			return MessageFormat.format(pattern, args == null ? new Object[0] : args);
		} catch (IllegalArgumentException e) {
			// a malformed pattern is shown as it is rather than hiding the failure being reported
			return pattern;
		}
	}
}
