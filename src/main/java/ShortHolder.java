/**
 * Mutable short box that lets a method hand back an extra short.
 */
public final class ShortHolder
{
	public short value;

	public ShortHolder (short val)
	{
		value = val;
	}
}
