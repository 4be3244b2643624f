/*
 * Holds a mutable pair of ints, first and second, set at construction.
 */
package unnamed;

final class IntPair
{
	int first, second;
	IntPair(TimerCanvas owner, int first, int second)
	{
		this.first=first;
		this.second=second;
	}
}
