/*
 * Holds frame data for a GameWorld as a three-level short array, null until assigned.
 */
package dalvizo;

public class FrameData extends GameWorld{
    public short[][][] frames = null;
}
