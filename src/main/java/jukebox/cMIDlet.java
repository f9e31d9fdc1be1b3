/*
 * Runs the launcher Game, then swaps in a game class loaded by name, with appState tracking which
 * one is active. loadGame instantiates the class for the selected product code and sets appState
 * to 1. destroyApp acts on appState: in state 1 it unloads the launcher and begins the loaded
 * game; in state 2 it drops the game and restarts the launcher in state 3; otherwise it ends the
 * MIDlet.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    public static cMIDlet instance;
    private static Game controller;
    private static GameEngine game;
    public static int appState;

    public cMIDlet()
    {
        instance = this;
        controller = new Game();
    }

    public void startApp()
    {
        if (controller != null)
        {
            controller.startGame();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        switch (appState)
        {
            case 1:
                Game.unloadAll();
                controller.stop();
                controller = null;
                loadGame();
                if (appState == 1)
                {
                    game.begin();
                    appState = 2;
                }

                return;
            case 2:
                game = null;
                appState = 3;
                Game.ready = false;
                controller = new Game();
                startApp();

                return;
            default:
                notifyDestroyed();

                return;
        }
    }

    public static void loadGame()
    {
        final int selected = Game.getEntryKind();
        if (appState != 1 && appState != 2)
        {
            try
            {
                // For code "ASP4" the class name is "ASP4.GloftASP4"; any failure leaves appState
                // unchanged.
                if ((game = (GameEngine) Class.forName(new StringBuffer().append(ProductCodes.codes[selected]).append(".Gloft").append(ProductCodes.codes[selected])
                        .toString()).newInstance()) == null)
                {
                    return;
                }
                appState = 1;

                return;
            }
            catch (Throwable t)
            {
                return;
            }
        }
    }
}
