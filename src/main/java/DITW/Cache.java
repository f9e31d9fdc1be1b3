package DITW;

/** Two shared references that the game drops (dispatchCommand case 9). */
public class Cache {
	public static Object primary;
	public static Object secondary;
}
