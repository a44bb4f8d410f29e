/**
 * The player's choices from the Settings menu. Car reads softBrake; the race reads sound.
 */
public class Settings {
    public boolean softBrake;
    /**
     * Sound starts on and soft braking off until a menu toggle changes them.
     */
    public boolean sound = true;
}
