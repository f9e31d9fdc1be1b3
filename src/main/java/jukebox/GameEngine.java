package jukebox;

/**
 * A game the launcher starts: begin() shows the game and starts it.
 */
public interface GameEngine
{
    void begin();
}
