package unnamed;

/**
 * Holds two ints; the owner argument is not kept.
 */
final class IntPair
{
	int first, second;
	IntPair(TimerCanvas owner, int forValue, int backValue)
	{
		this.first=forValue;
		this.second=backValue;
	}
}
