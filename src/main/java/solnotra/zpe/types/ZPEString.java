package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A string value, equal to any other ZPEString with the same text.
 */
public class ZPEString implements ZPEType
{

	private final String value;

	public ZPEString(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object other)
	{
		// Equality and hash use only the text, so a new ZPEString finds map keys made from the
		// same text. value must not be null, since both methods dereference it.
		return other instanceof ZPEString && ((ZPEString) other).value.equals(value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}

}
