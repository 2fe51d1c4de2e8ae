package solnotra.parsers.json;

/**
 * Thrown when JSON text cannot be decoded.
 */
public class MalformedJSONException extends Exception
{

	/**
	 * This is a checked exception, so callers of the decoders must handle text that cannot be
	 * decoded.
	 */
	public MalformedJSONException(String message)
	{
		super(message);
	}

}
