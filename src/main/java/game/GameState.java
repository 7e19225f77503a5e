package game;

public class GameState extends Animation {
	public int selectedIndex=-1;
	public int score=0;
	public int lives=0;

	public short[][] equippedGear=new short[][]{{0,1,0,0,0,0,0},{100,1,0,0,0,0,0},{200,1,0,0,0,0,0},{300,1,0,0,0,0,0},{400,1,0,0,0,0,0}};
	/**
	 * money[0] is the player's money and money[1] its cap; 99999999 is effectively unbounded.
	 */
	public int[] money=new int[]{0,99999999};
	public int[] counters=new int[21];
	public int[] itemCounts=new int[] { 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0};
	public int[] stats=new int[] { 0,0,0,0,0,0 };
	public GameState(){
		// Counter 12 starts at 1, while every other counter starts at 0.
		counters[12]=1;
	}
    
}
