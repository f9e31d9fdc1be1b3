/*
 * Drives a MIDP canvas game. A thread started by startGame runs run(), which loads save data,
 * resources and component definitions and opens the first screen. It then repeats a frame of
 * pending command, animations and timers, pointer snapshot, tween step, ticks to active nodes, and
 * a blocking repaint, paced to about 55 ms. Key and pointer callbacks on the UI thread write
 * static state that the loop reads; pointer events are double-buffered under a lock. Screens form
 * a stack of indices into a lazily loaded node array, and handleCommand switches screens and
 * drives sound, links and the saved setting in a record store.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the canvas works as a single instance that the constructor
 * publishes through instance.
 */
public final class Game extends Canvas implements Runnable {

    public static Game instance;

    /**
     * Bit masks built from KeyCodes.bitFlags: a key's bit is cleared on release, and both masks
     * are zeroed wholesale on every screen switch.
     */
    public static long pressedKeys = 0L;
    public static long repeatedKeys = 0L;

    static final int POINTER_PRESSED = 0;
    static final int POINTER_DRAGGED = 1;
    static final int POINTER_RELEASED = 2;

    private static final int POINTER_SERVER = 0; // written by the pointer callbacks
    private static final int POINTER_CLIENT = 1; // copied once per frame, read by the public getters

    /**
     * When nonzero, the next frame skips copying the server pointer slot into the client slot
     * exactly once and resets the flag, so the waiting event is delivered a frame later.
     */
    private static byte pointerFlip;
    private static int[][] pointerEvents = new int[2][3]; // [POINTER_SERVER|POINTER_CLIENT], [type, x, y]
    private static boolean paused; // state of pause
    public static boolean repaintRequested; // forces the background buffer to be redrawn

    private static WidgetNode[] activeNodes = null; // nodes that receive a tick every frame
    private static int activeCount = 0;
    public static WidgetNode currentNode = null;
    private static WidgetNode[] nodes = null; // root node of each screen, loaded on demand
    /**
     * Holds indices into nodes, with stack[stackSize - 1] as the top screen; its capacity equals
     * the screen count read from the controls resource.
     */
    private static int[] stack = null; // state stack (current screens)
    private static int stackSize = 0;
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static boolean dirtyBuffer; // set when the screen stack changes

    private int width;
    private int height;

    private static Thread thread = null;
    private static boolean running;
    static boolean ready; // black screen until loading has finished
    /**
     * -1 means no command; any other value is executed once on the loop thread at the start of the
     * next unpaused frame.
     */
    public static short pendingCommand = -1; // checked by run()

    private static long frameStart;
    private static long frameTime;

    public static boolean transitioning;
    public static boolean inputDetected; // a key or pointer event is waiting this frame
    private static WidgetNode[] tweenNodes;
    private static int[][] tweenBuffers;
    private static int[] tweenState;
    private static int tweenType;

    public static boolean soundEnabled = false;
    private static Player[] players;
    private static int playerCount;
    private static int maxPlayers;

    /**
     * Index into UrlKeys.urlNames, opened by the loop after the frame sleep rather than on the
     * caller's thread.
     */
    private static int pendingLink = -1;
    private static boolean linkBusy = false;

    /**
     * In-memory copy of record 1 of the "j2" record store; byte 0 holds the current setting.
     */
    private static byte[] saveData;

    public static byte currentSetting;
    /**
     * Filled by command 0 from Event.getData; [0] is a save byte index, [1] a link index, [2] a
     * kind.
     */
    private static int[] currentEntry;


    // Constructors
    public Game() {
        // The fixed 240x320 size is what the background buffer is created with, not
        // getWidth/getHeight.
        instance = this;
        ready = false;
        width = 240;
        height = 320;
    }


    // Input
    public final void keyPressed(int keycode) {

        // Presses are dropped during a transition, but keyReleased has no such check, so a key
        // held across a tween still clears.
        if (transitioning) {
            return;
        }

        // Unknown keycodes map to a zero mask and leave the state unchanged.
        Game.pressedKeys |= keyMask(keycode);
    }

    public final void keyRepeated(int keycode) {

        if (transitioning) {
            return;
        }

        long mask = keyMask(keycode);
        Game.repeatedKeys |= mask;
    }

    public final void keyReleased(int keycode) {
        long mask = keyMask(keycode);
        // Inverting the mask clears only this key's bit in both masks.
        mask = ~mask;
        pressedKeys &= mask;
        repeatedKeys &= mask;
    }

    /**
     * Lets code that has consumed a key clear its bits so the same press does not act again next
     * frame.
     */
    public static void clearKeys(long mask) {

        long inverse = ~mask;

        pressedKeys &= inverse;
        repeatedKeys &= inverse;
    }

    private long keyMask(int keycode) {

        int i;

        // Linear search; position i in specialKeys pairs with bitFlags[i].
        for (i = 0; i < KeyCodes.specialKeys.length; i++) {
            if (keycode == KeyCodes.specialKeys[i]) {
                return KeyCodes.bitFlags[i];
            }
        }

        return 0L;
    }

    public final void pointerPressed(int px, int py) {
        setPointer(POINTER_PRESSED, px, py);
    }

    public final void pointerDragged(int px, int py) {
        setPointer(POINTER_DRAGGED, px, py);
    }

    public final void pointerReleased(int px, int py) {
        setPointer(POINTER_RELEASED, px, py);
    }

    private void setPointer(int type, int px, int py) {
        // Locked because callbacks run on the UI thread while run() copies this slot; only the
        // latest event survives, so a press and release within one frame leave only the release.
        synchronized (pointerEvents) {
            pointerEvents[POINTER_SERVER][0] = type;
            pointerEvents[POINTER_SERVER][1] = px;
            pointerEvents[POINTER_SERVER][2] = py;
        }
    }

    private static void clearPointer(int which) {
        // Type -1 marks the slot empty; the x and y values are left stale.
        pointerEvents[which][0] = -1;
    }

    public static void releasePointer() {
        // Emptying the client snapshot stops later readers in the same frame from handling the
        // same touch again.
        clearPointer(POINTER_CLIENT);
    }

    // Touching the current cell acts as a press of select (FIRE) on the next frame.
    public static void confirmPointer() {
        pressedKeys |= KeyCodes.bitFlags[3];
        releasePointer();
    }

    public static boolean isPointerType(int type) {
        // Reads the per-frame snapshot, not the live slot; an empty slot (-1) matches none of the
        // three event types.
        if (type == pointerEvents[POINTER_CLIENT][0]) {
            return true;
        }
        return false;
    }

    public static int getPointerX() {
        return pointerEvents[POINTER_CLIENT][1];
    }

    public static int getPointerY() {
        return pointerEvents[POINTER_CLIENT][2];
    }

    public static void flagPointerSwap() {
        // Makes the next frame keep the current client snapshot and leave the server slot
        // untouched.
        pointerFlip = 1;
    }

    public final void sizeChanged(int w, int h) {
        // The canvas keeps its fixed 240x320 size, so a size change updates nothing.
        synchronized (this) {
        }
    }

    public final void hideNotify() {
        synchronized (this) {
            // run() sees paused and blocks in its wait on this monitor until showNotify.
            paused = true;
            repaintRequested = true;
        }
    }

    public final void showNotify() {
        synchronized (this) {
            paused = false;
            try {
                // Wakes both run() and any thread blocked in waitWhilePaused.
                notifyAll();
            } catch (Throwable tt) {
            }
        }
    }

    /**
     * Lets threads other than the loop block until the canvas is shown again; paused is rechecked
     * after every wakeup.
     */
    public final void waitWhilePaused() {
        synchronized (this) {
            while (paused) {
                try {
                    wait();
                } catch (Throwable tt) {
                    try {
                        Thread.sleep(5); // back off briefly if waiting failed
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }


    // Rendering
    public final void paint(Graphics g) {

        int i;

        // Before loading completes, or after the loop stops, the whole canvas is filled black.
        if (ready && running) {
            if (nodes == null || stack == null || nodes[stack[stackSize - 1]] == null) {
                return;
            }

            // With a single screen there is nothing underneath, so the background buffer is
            // neither built nor drawn.
            if (stackSize > 1) {
                try {
                    // Covered screens are redrawn only after a stack change or a repaint request;
                    // otherwise the cached image is simply blitted each frame.
                    if (Game.dirtyBuffer || Game.repaintRequested) {
                        Game.dirtyBuffer = false;
                        if (buffer == null) {
                            buffer = Image.createImage(width, height);
                            bufferGraphics = buffer.getGraphics();
                        }

                        // Lower screens of the stack are drawn into the background buffer
                        for (i = 0; i < stackSize - 1; i++) {
                            // Message 32 draws a node tree; going from the bottom of the stack
                            // upward lets higher screens overlay lower ones.
                            nodes[stack[i]].handleMessage(32, bufferGraphics);
                        }
                    }
                    if (buffer != null) {
                        g.drawImage(buffer, 0, 0, 0);
                    }
                } catch (Throwable t) {
                }
            }

            try {
                // The top screen is drawn directly every frame so its animations show, and a
                // failure here leaves the background image in place.
                nodes[stack[stackSize - 1]].handleMessage(32, g);
            } catch (Throwable t) {
            }

        } else {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }


    // Game loop, runs on its own thread
    public final void run() {

        int i;

        try {
            // Loads saveData from the record store before the saved setting is read below.
            syncSaveData(false);

            ResourceCache.init();

            currentSetting = (byte) ResourceCache.selectIndex(readSaveByte(0)); // restore the saved setting
            initPlayers();

            // Load the component definitions
            InputStream in = ("a".getClass()).getResourceAsStream("/components");
            DataInputStream din = new DataInputStream(in);
            Event.load(din);
            try {
                din.close();
            } catch (Throwable t) {
            }

            // Opens screen 0 in pop-all mode (parameters[2] is 0); nodes is still null, so
            // ensureNode replaces the target with the start screen listed in the controls
            // resource.
            handleCommand(1, new int[]{0, 0, 0, 0});
            // Only reached if every initialisation step succeeded; on any failure ready stays
            // false and paint keeps drawing black while the loop still runs.
            ready = true;
        } catch (Throwable t) {
        }

        // Loop & exit conditions
        frameStart = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                // At most one posted command runs per frame, always on this thread, so it never
                // overlaps a node tick.
                if (pendingCommand != -1) {
                    try {
                        Event.execute(pendingCommand);
                    } catch (Throwable t) {
                    }
                    pendingCommand = -1;
                }

                // Time since the previous frame's reset of frameStart, so it covers that frame's
                // ticks, painting and sleep.
                int elapsed = (int) (System.currentTimeMillis() - frameStart);
                Event.updateAnimations(elapsed);
                Event.advanceTimers(elapsed);
                Event.runMarked();

                repaintRequested = false;

                // Flip used pointer state
                if (pointerFlip == 0) {
                    synchronized (pointerEvents) {
                        // The copy and clear happen under the same lock as setPointer, so each
                        // pointer event reaches the client slot in exactly one frame.
                        System.arraycopy(pointerEvents[POINTER_SERVER], 0, pointerEvents[POINTER_CLIENT], 0, pointerEvents[POINTER_SERVER].length);
                        clearPointer(POINTER_SERVER);
                    }
                } else {
                    pointerFlip = 0;
                }

                frameStart = System.currentTimeMillis();

                if (transitioning) {
                    stepTween();
                }
                // Computed after the pointer snapshot so ticks see whether a key or touch is
                // pending this frame.
                inputDetected = (pressedKeys | repeatedKeys) != 0 || pointerEvents[POINTER_CLIENT][0] != -1;
                try {
                    // Tick all active nodes
                    for (i = 0; i < activeCount; i++) {
                        // currentNode exposes the node being ticked to code it calls, and is reset
                        // to null once the pass ends.
                        currentNode = activeNodes[i];
                        // Message 16 is the per-frame tick; an exception ends the pass, so the
                        // remaining nodes miss this frame.
                        currentNode.handleMessage(16, null);
                    }
                } catch (Throwable t) {
                }
                currentNode = null;

                repaint();
                // serviceRepaints blocks until paint has run, so painting never overlaps the next
                // frame's ticks.
                serviceRepaints();

                // Frame pacing
                frameTime = System.currentTimeMillis() - frameStart;
                // Sleep fills the frame up to 55 ms: 20 ms of work gives 35 ms of sleep, while 50
                // ms of work gives 5, which the clamp below raises to 10.
                frameTime = 55 - frameTime;

                // Clamp the sleep time
                if (frameTime < 10 || frameTime > 55) {
                    // Any result below 10 (including negatives from frames over 55 ms) or above 55
                    // becomes 10, so every frame sleeps between 10 and 55 ms.
                    frameTime = 10;
                }

                try {
                    Thread.sleep(frameTime);
                } catch (Throwable t) {
                }

                // The link opens between frames on the loop thread, so a blocking platform request
                // only delays the next frame.
                if (pendingLink != -1) {
                    launchLink(pendingLink);
                    pendingLink = -1;
                }

            } else {
                synchronized (this) {
                    // paused is rechecked inside the lock so a showNotify that arrives before
                    // wait() is not missed.
                    if (paused) {
                        try {
                            wait();
                        } catch (Exception tt) {
                        }
                        frameStart = System.currentTimeMillis(); // discount paused time
                    }
                }
            }
        }

        // Clearing thread allows startGame to create a new loop thread; the application is
        // destroyed whenever the loop ends.
        thread = null;
        cMIDlet.instance.destroyApp(true);
    }

    // Starts the game loop thread and shows the canvas
    public final void startGame() {

        // A second call while the loop thread is alive does nothing.
        if (thread != null && thread.isAlive()) {
            return;
        }

        paused = false;
        running = true;

        thread = new Thread(this);
        thread.start();

        // The canvas becomes the displayed screen in full-screen mode only after the loop thread
        // has started.
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
    }

    // Ends the loop; it does not wait for the loop thread, which may be the caller.
    public final void stop() {
        running = false;
    }

    // Releases all loaded state
    public static void unloadAll() {

        // Cleared first so paint falls back to the black fill while references are dropped.
        ready = false;

        instance = null;

        nodes = null;
        stack = null;
        stackSize = 0;
        buffer = null;
        bufferGraphics = null;
        activeNodes = null;

        // Every player slot is closed through releasePlayer before the array is dropped.
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                releasePlayer(i);
            }
            players = null;
        }

        ResourceCache.release();

        // Event's static tables are dropped as well, so run() would have to load everything again.
        Event.entries = null;
        Event.tickers = null;
        Event.current = null;
        Event.loaded = null;
        Event.font = null;
    }

    // Loads the node tree of a screen from the controls resource
    private int ensureNode(int target) {
        // Once nodes exists, an index outside its range is returned unchanged and nothing is read.
        if (nodes != null) {
            if (target < 0 || target >= nodes.length) {
                return target;
            }
        }

        // Resource layout: a screen-count byte, three start-screen bytes, then for each screen an
        // int length followed by that screen's block.
        InputStream in = ("a".getClass()).getResourceAsStream("/controls");
        DataInputStream din = new DataInputStream(in);
        int i;
        byte screenCount = 0;

        try {
            screenCount = din.readByte();
        } catch (Throwable t) {
        }

        if (nodes == null) {
            // Sized on the first load from the screen count; activeNodes gets a fixed capacity of
            // 1024.
            nodes = new WidgetNode[screenCount];
            stack = new int[screenCount];
            activeNodes = new WidgetNode[1024];

            byte[] startScreens = new byte[3];
            try {
                din.readFully(startScreens);
            } catch (Throwable t) {
            }

            // The first screen depends on the application state
            if (cMIDlet.appState == 0) {
                // On the first load the requested index is replaced: appState 0 selects
                // startScreens[0], any other value selects startScreens[1].
                target = startScreens[0];
            } else {
                target = startScreens[1];
            }
        } else {
            try {
                // Later loads only step over the three start-screen bytes.
                din.skip(3);
            } catch (Throwable t) {
            }
        }

        // Skip the blocks of the preceding screens
        for (i = 0; i < target; i++) {
            try {
                // Each preceding screen is skipped using its length prefix; for target 2, two
                // blocks are skipped.
                din.skip(din.readInt());
            } catch (Throwable t) {
            }
        }
        try {
            din.readInt(); // length of the requested block
        } catch (Throwable t) {
        }

        // The root has no parent; message 1 makes it read its whole subtree from the stream
        // positioned at this screen's block.
        nodes[target] = new WidgetNode(null);
        nodes[target].handleMessage(1, din);

        try {
            in.close();
        } catch (Throwable t) {
        }

        return target;
    }

    /**
     * Pops screens from the top, sending message 64 to each as it leaves the stack.
     */
    private static void popStates(int numStatesToPop) {

        do {
            // The count is post-decremented, so zero or a negative count returns without popping.
            if (numStatesToPop-- <= 0) {
                return;
            }

            nodes[stack[--stackSize]].handleMessage(64, null);

        } while (stackSize >= 0);

        running = false; // only reached if the stack underflows
    }

    // Called by run(), Event threads, and MIDlet
    public final void handleCommand(int command, int[] parameters) {

        int i;
        // parameters[1] carries the main argument of each command; command 1 also reads
        // parameters[2] as its stack mode.
        int parameterIndex = parameters[1];

        switch (command) {

            case 0:
                // Keeps the selected entry's data for getEntryKind, launchCurrentLink,
                // decrementSave and getCurrentValue.
                currentEntry = Event.getData(parameterIndex);
                cMIDlet.loadGame();
                // Ending the loop makes run() destroy the application after the game is loaded.
                running = false;
                break;

            case 1: // switch screen
                Game.pressedKeys = 0L; // Clear pressed keys, so user wont have intentional input in the new display

                repeatedKeys = 0L;
                // The pointer snapshot is emptied too, so a touch on the old screen cannot act on
                // the new one.
                clearPointer(POINTER_CLIENT);

                if (Event.tickers != null) {
                    for (i = 0; i < Event.tickerCount; i++) {
                        // Every ticker's first state value is reset to 0 on a screen switch.
                        Event.tickers[i].state[0] = 0;
                    }
                }

                Event.markedCount = 0;
                Event.markReachable(null);

                switch (parameters[2]) {
                    case 0: // Pop all states
                        popStates(stackSize);
                        break;

                    case 2: // Pop the given number of states and reuse the one below
                        popStates(parameterIndex);
                        // Pops n screens, then takes the one beneath off as well and pushes it
                        // back below: with stack [0,3,5] and n = 1, screen 5 gets message 64, 3 is
                        // removed without it, and the result is [0,3].
                        parameterIndex = stack[--stackSize];
                        break;

                    // Any other mode, such as 1, pushes the target on top of the existing screens.
                    default: // Push new state without modifying remaining states
                        break;
                }

                int target = parameterIndex;

                // ensureNode may return a different index than requested when it loads the first
                // screen.
                if (nodes == null || nodes[target] == null) {
                    target = ensureNode(target);
                }

                stack[stackSize++] = target;
                // Message 2 is sent to the screen that has just become the top of the stack.
                nodes[target].handleMessage(2, null);

                // Walk the node tree and collect the nodes that need ticks
                activeCount = 0;
                WidgetNode node = nodes[target];
                // dir -1 means descend into the last child; dir i means child i has just finished,
                // so child i-1 comes next, and dir 0 means all children are done.
                int dir = -1;

                walk:
                while (true) {
                    if (dir == 0 || node.children == null) {

                        // A node is collected after all its children, in last-to-first order, if
                        // it has a resource, any commands, or kind 10, 8 or 4.
                        if (node.resourceId >= 0 || (node.commands != null && node.commands.length > 0)
                                || node.kind == 10 || node.kind == 8 || node.kind == 4) {
                            activeNodes[activeCount++] = node;
                        }

                        WidgetNode parentNode = node.parent;

                        if (parentNode != null) {
                            // Finds the finished node's position among its siblings so the walk
                            // can resume at the previous sibling.
                            for (i = 0; i < parentNode.children.length; i++) {
                                if (parentNode.children[i] == node) {
                                    dir = i;
                                    break;
                                }
                            }
                            node = parentNode;
                        } else {
                            break walk;
                        }
                    } else {
                        if (dir < 0) {
                            node = node.children[node.children.length - 1];
                        } else {
                            node = node.children[--dir];
                        }
                        dir = -1;
                    }
                }

                // Force update of backbuffer
                Game.dirtyBuffer = true;
                break;

            case 2:
                // Only recorded here; run() opens the link after the frame's sleep.
                pendingLink = parameterIndex;
                break;

            case 3:
                // Any nonzero argument enables sound.
                soundEnabled = (parameterIndex != 0);
                break;

            case 4: // play sound
                // Uses the same monitor as pausing and the UI callbacks, so sound setup never runs
                // concurrently with them.
                synchronized (this) {
                    if (soundEnabled) {
                        if (players == null) {
                            initPlayers();
                        } else if (parameterIndex < 0 || parameterIndex >= players.length) {
                            break; // bad index
                        }

                        // A player is created only for a sound without one; an existing player is
                        // simply started again.
                        if (players[parameterIndex] == null) {
                            releasePlayer(parameterIndex);

                            // With maxPlayers fixed at 1, an open player elsewhere is closed
                            // before a new one is created, and the loop stops as soon as the count
                            // is under the limit.
                            for (i = 0; i < players.length; i++) {
                                if (playerCount < maxPlayers) {
                                    break;
                                } else {
                                    releasePlayer(i);
                                }
                            }

                            String type = null;

                            try {
                                ByteArrayInputStream in = (ByteArrayInputStream) ResourceCache.getEntry(ResourceCache.S, parameterIndex);
                                byte[] id = new byte[4];

                                // reset rewinds the cached stream so the 4-byte header is read
                                // from the start of the sound data.
                                in.reset();
                                in.read(id, 0, id.length);

                                // Detect the content type from the header
                                if (id[0] == 'M' && id[1] == 'T' && id[2] == 'h' && id[3] == 'd') {
                                    // If the header matches neither MIDI nor WAVE, type stays null
                                    // and Manager is left to work out the content type itself.
                                    type = "audio/midi";
                                } else if (id[0] == 'R' && id[1] == 'I' && id[2] == 'F' && id[3] == 'F') {
                                    type = "audio/x-wav";
                                }

                                // Rewound again so the player receives the complete data including
                                // the header.
                                in.reset();
                                players[parameterIndex] = Manager.createPlayer(in, type);
                                // The count grows only when createPlayer succeeds, keeping it
                                // equal to the number of open players.
                                playerCount++;
                            } catch (Throwable t) {
                            }
                        }

                        try {
                            // If creation failed the slot is still null, and the resulting
                            // exception is swallowed here.
                            players[parameterIndex].start();
                        } catch (Throwable t) {
                        }
                    }
                }
                break;

            case 5:
                // ResourceCache.selectIndex turns the argument into the active setting, which is
                // stored as a byte.
                currentSetting = (byte) ResourceCache.selectIndex(parameterIndex);

                if (readSaveByte(0) != currentSetting) { // only persist when changed
                    writeSaveByte(0, currentSetting);
                    syncSaveData(true);
                }
                break;

            case 8:
                // Command 8 ends the loop, and with it the application.
                running = false;
                break;

            case 9:
                // Command 9 simulates a press of the key whose bit is at the given index.
                Game.pressedKeys |= KeyCodes.bitFlags[parameterIndex];
                break;
        }
    }

    /**
     * Records the positions for one end of a transition: buffer 0 or 1 holds node1's absolute
     * position at [0..1], node2's at [2..3] and an extra offset at [4..5]; buffer 2 is left for
     * the difference.
     */
    public static void setTween(int which, WidgetNode node1, WidgetNode node2, int x, int y) {

        if (transitioning) {
            return;
        }

        if (which < 0 || which > 1) {
            return;
        }

        if (tweenNodes == null) {
            tweenNodes = new WidgetNode[3];
        }
        tweenNodes[0] = node1;
        tweenNodes[1] = node2;

        if (tweenBuffers == null) {
            tweenBuffers = new int[3][];
        }
        if (tweenBuffers[which] == null) {
            tweenBuffers[which] = new int[6];
        }

        int[] positions = tweenBuffers[which];
        node1.getAbsolutePosition(positions, 0);
        node2.getAbsolutePosition(positions, 2);
        positions[4] = x;
        positions[5] = y;
    }

    /**
     * Both setTween(0, ...) and setTween(1, ...) must have been called beforehand, with two
     * distinct nodes.
     */
    public static boolean startTween(int type) {

        if (transitioning) {
            return false;
        }

        if (tweenNodes == null || tweenNodes[0] == null || tweenNodes[1] == null) {
            return false;
        }
        if (tweenNodes[0] == tweenNodes[1]) {
            return false;
        }

        if (tweenBuffers[2] == null) {
            tweenBuffers[2] = new int[6];
        }
        for (int i = 0; i < tweenBuffers[2].length; i++) {
            // Buffer 2 is the element-wise difference between the two recorded positions,
            // including the extra offsets.
            tweenBuffers[2][i] = tweenBuffers[1][i] - tweenBuffers[0][i];
        }

        tweenType = type;
        if (tweenState == null) {
            tweenState = new int[10];
        } else {
            // tweenState[0]: step index
            // tweenState[1]: steps
            tweenState[4] = 0;
            // Layout: [2..3] per-step increments and [4..5] current offset, both 16.16 fixed
            // point, and [6..9] the two nodes' original offsets.
            tweenState[5] = 0;
        }

        // Original offsets are saved so the nodes can be snapped back when the tween ends.
        tweenNodes[0].getOffset(tweenState, 6);
        tweenNodes[1].getOffset(tweenState, 8);

        switch (tweenType) {
            case 1: // slide
                // 18 frames, about one second at the 55 ms frame pace.
                tweenState[1] = 18;
                int[] positions = tweenBuffers[1];
                int[] tweenVector = tweenBuffers[2];

                int deltaX = (positions[2] - positions[0]);
                int deltaY = (positions[3] - positions[1]);

                // Fixed point increments
                tweenState[2] = (deltaX << 16) / tweenState[1];
                tweenState[3] = (deltaY << 16) / tweenState[1];
                // Fixed point start offset
                tweenState[4] = (-tweenVector[0] - tweenVector[4]) << 16;
                tweenState[5] = (-tweenVector[1] - tweenVector[5]) << 16;
                break;

            case 2: // fade
                // A fade takes 9 frames.
                tweenState[1] = 9;
                break;

            default:
                // An unknown type discards all tween setup, so setTween must be called again
                // before retrying.
                clearTween();
                return false;
        }

        transitioning = true;
        // The first step is applied immediately; run() calls stepTween for the rest on each frame.
        stepTween();
        return true;
    }

    private static void stepTween() {

        tweenState[0]++;

        switch (tweenType) {
            case 1: // slide
                // Each step subtracts one increment, so after all steps the accumulated movement
                // is about one full delta.
                tweenState[4] -= tweenState[2];
                tweenState[5] -= tweenState[3];

                // The arithmetic shift floors toward negative infinity, so negative offsets round
                // down rather than toward zero.
                int intX = tweenState[4] >> 16;
                int intY = tweenState[5] >> 16;

                tweenNodes[0].setOffset(tweenState[6] + intX, tweenState[7] + intY);
                tweenNodes[1].setOffset(tweenState[8] + intX, tweenState[9] + intY);
                break;

            case 2: // fade
                // Multiplying before dividing keeps precision: at step 3 of 9 the fraction is 85,
                // so the first node's alpha is 170 and the second's 85.
                int fraction = 255 * tweenState[0] / tweenState[1];
                tweenNodes[0].alpha = 255 - fraction;
                tweenNodes[1].alpha = fraction;
                break;
        }

        // On the last step both nodes snap back to their original offsets at full opacity and
        // transitioning is cleared.
        if (tweenState[0] >= tweenState[1]) {
            transitioning = false;

            // Snap to the original offsets and full opacity
            tweenNodes[0].setOffset(tweenState[6], tweenState[7]);
            tweenNodes[0].alpha = 255;
            tweenNodes[1].setOffset(tweenState[8], tweenState[9]);
            tweenNodes[1].alpha = 255;

            // All tween arrays are dropped, so every transition needs fresh setTween calls.
            clearTween();
        }
    }

    private static void clearTween() {
        tweenNodes = null;
        tweenState = null;
        tweenBuffers = null;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    private static void initPlayers() {
        // Allows one open player at a time, with one slot per sound resource in the set.
        maxPlayers = 1;
        playerCount = 0;
        players = new Player[ResourceCache.getSetLength(ResourceCache.S)];
    }

    private static void releasePlayer(int index) {
        // The slot array is created on demand if it has not been set up yet.
        if (players == null) {
            initPlayers();
        }

        try {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
                // playerCount drops only when a player actually existed in this slot.
                playerCount--;
            }
        } catch (Throwable t) {
        }
    }

    // Opens the URL stored in the application property with the given index
    private static void launchLink(int linkOffset) {
        try {
            throw new Throwable();
        } catch (Throwable tt) {

            // The busy flag makes a second request arriving during an open request return without
            // acting.
            if (linkBusy) {
                return;
            }
            linkBusy = true;

            try {
                // The URL is read from the application property named by UrlKeys.urlNames; a
                // missing property skips the platform request.
                String url = ((MIDlet) cMIDlet.instance).getAppProperty(UrlKeys.urlNames[linkOffset]);
                if (url == null) {
                    throw new Throwable();
                }

                try {
                    ((MIDlet) cMIDlet.instance).platformRequest(url);
                } catch (Throwable t) {
                }
            } catch (Throwable t) {
            }

            // Reset whether or not the request succeeded, so later links can open.
            linkBusy = false;
        }
    }

    /**
     * With flush false, record 1 is read into saveData; with flush true, saveData is written back
     * to it. The store is created and seeded with FlagTable.flagBytes when empty, and true is
     * returned only if every step succeeded.
     */
    private static boolean syncSaveData(boolean flush) {
        boolean success = false;

        try {
            RecordStore store = RecordStore.openRecordStore("j2", true);

            // Record IDs start at 1, so in a fresh store the seeded record is the one addressed as
            // 1 below.
            if (store.getNumRecords() < 1) {
                store.addRecord(FlagTable.flagBytes, 0, FlagTable.flagBytes.length);
            }

            if (!flush) {
                saveData = store.getRecord(1);
            } else if (saveData != null) { // rewrite bytes
                store.setRecord(1, saveData, 0, saveData.length);
            }

            store.closeRecordStore();
            success = true;
        } catch (Throwable t) {
        }

        return success;
    }

    public static byte readSaveByte(int index) {
        // Returns 0 before save data is loaded or for an out-of-range index.
        if (saveData == null || index < 0 || index >= saveData.length) {
            return 0;
        }
        return saveData[index];
    }

    private static void writeSaveByte(int index, byte data) {
        // Out-of-range writes, or writes before loading, are silently ignored.
        if (saveData == null || index < 0 || index >= saveData.length) {
            return;
        }
        saveData[index] = data;
    }

    public static int getEntryKind() {
        // -1 until command 0 has selected an entry.
        if (currentEntry == null) {
            return -1;
        }
        return currentEntry[2];
    }

    public static void launchCurrentLink() {
        // The link index comes from element 1 of the selected entry.
        launchLink(currentEntry[1]);
    }

    public static void decrementSave() {
        int saveIndex = currentEntry[0];
        // Byte arithmetic wraps, so a stored 0 becomes -1; the change is flushed to the record
        // store immediately.
        writeSaveByte(saveIndex, (byte) (readSaveByte(saveIndex) - 1));
        syncSaveData(true);
    }

    public static int getCurrentValue() {
        int saveIndex = currentEntry[0];
        // The byte is sign-extended, so the result ranges from -128 to 127.
        return readSaveByte(saveIndex);
    }
}
