/*
 * Holds an integer pair dx, dy; only this package can construct it.
 */
package midatec;

public final class Offset
{
	public int dx, dy;
	
	Offset(int x, int y)
	{
		dx = x;
		dy = y;
	}
}
