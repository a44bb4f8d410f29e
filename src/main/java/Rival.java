/**
 * The rival that drives beside the player through walled sections, at x in road coordinates and
 * y on the screen. Car pushes it; the race places and draws it.
 */
public class Rival {
    /**
     * Both coordinates start at zero until the race places the rival.
     */
    public int x;
    public int y;
}
