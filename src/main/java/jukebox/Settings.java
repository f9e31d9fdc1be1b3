package jukebox;

/**
 * Global settings object handed to every sprite panel loaded from the SPR pack.
 */
public final class Settings
{
    public static Settings current;
}
