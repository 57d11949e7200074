package unnamed;

import AlbeVio.AlbeVio;

import javax.microedition.lcdui.Graphics;

/**
 * The menus. Each screen is a Widget tree rebuilt by setScreen; the choices are filled boxes, and
 * the current one is drawn in a brighter colour.
 * Screens: 1 main menu, 3 high scores, 4 options, 6 level select, 13 name entry, 17 level won,
 * 18 level lost, 19 endless over, 23 pause.
 */
public final class GameCanvas implements Scene {

    // Background, box and highlighted box colours.
    private static final int BACK = 0x103C70;
    private static final int BOX = 0x3068B0;
    private static final int LIT = 0xD06800;

    /** The board cursor that GameScreen moves and paints. */
    public static Sprite cursor;
    // Where the six parts of a piece sit around its centre: two columns of three in a 28x28 cell.
    public static int[] partOffsetX = {-5, 5, -5, 5, -5, 5};
    /**
     * With partOffsetX: pixel offsets from the cell centre, part k in column k % 2 and row k / 2.
     */
    public static int[] partOffsetY = {-9, -9, 0, 0, 9, 9};

    private int screen;
    private Widget root;
    private Widget column;
    /**
     * Level select shows at most 30 rows, and the other screens have fewer choices.
     */
    private Widget[] items = new Widget[30];
    private int count;
    private int choice;
    private int rowHeight;
    // Level select: the scrolled viewport, the list inside it and its arrows.
    private Widget view;
    private Widget list;
    private Sprite arrowUp;
    private Sprite arrowDown;
    // Name entry: the text field.
    private Widget field;

    public GameCanvas(int screen) {
        GameState.initResources();
        GameState.initGame();
        cursor = new Sprite(24);
        cursor.moveBy(cursor.getWidth() / 2, cursor.getHeight() / 2);
        arrowUp = new Sprite(26);
        arrowDown = new Sprite(26);
        // The down arrow is frame 1 of the same image.
        arrowDown.setFrame(1);
        // One line of font 1 plus 6 pixels.
        rowHeight = Draw.heightOf(1) + 6;
        GameState.getMainScene();
        setScreen(screen);
    }

    /** Shows screen n with its first choice highlighted (level select: the last open level). */
    public void setScreen(int n) {
        screen = n;
        choice = 0;
        if (n == 17) {
            // The next slot opens first, so that recordScore's save keeps it.
            GameState.setHighestSlot(GameState.selectedSlot);
            GameState.recordScore();
        }
        build();
    }

    private void build() {
        // choice is left alone, so a rebuild from choose keeps the highlight.
        count = 0;
        view = null;
        field = null;
        // The full 176 x 208 screen.
        root = Widget.createBox(0, 0, 176, 208);
        root.setMargins(0, 0, 6, GameState.getMaxLayerValue() + 2);
        column = Widget.createToggle(root, true);
        switch (screen) {
            case 1:
                Widget.createGroup(column);
                for (int i = 1; i <= 5; i++) {
                    // Strings 1 to 5; choose handles the choices 0 to 4.
                    item(column, i, 140);
                }
                Widget.createGroup(column);
                break;
            case 3:
                title(3);
                for (int i = 0; i < 10; i++) {
                    // A header before each group of five, style 1 then 2; the ranks restart at 1.
                    if (i % 5 == 0) {
                        Widget.createStyled(column, i == 0 ? 1 : 2, 0).setTopMargin(4);
                    }
                    Widget row = Widget.createToggled(column, false);
                    Widget.createText(row, (i % 5 + 1) + ". " + GameState.topNames[i], 0).setLeftMargin(16);
                    Widget.createGroup(row);
                    Widget.createText(row, "" + GameState.topScores[i], 0).setRightMargin(16);
                }
                break;
            case 4:
                title(4);
                // The label shows the current setting, so the rebuild after choose flips it.
                item(column, GameState.soundEnabled ? 8 : 9, 150);
                item(column, GameState.musicMode ? 10 : 11, 150);
                item(column, 12, 150);
                item(column, 18, 150);
                break;
            case 6:
                title(6);
                view = Widget.createFlagged(column, true);
                view.setImages(arrowUp, arrowDown);
                list = Widget.createToggle(view, true);
                list.setAlignment(0x11);
                // The opened slots plus the next, at most 30, which also keeps items in bounds.
                int last = Math.min(30, GameState.highestSlot + 1);
                for (int slot = 1; slot <= last; slot++) {
                    Widget row = Widget.createToggled(item(list, 0, 148), false);
                    Widget.createText(row, Resources.strings[7] + " " + slot, 0).setLeftMargin(4);
                    Widget.createGroup(row);
                    int score = GameState.slotScores[slot - 1];
                    int rank = GameState.getSlotRank(slot - 1);
                    // -1 and 0 both mean the slot has no score yet.
                    if (score > 0) {
                        Widget.createText(row, "" + score, 0).setRightMargin(4);
                    }
                    if (rank >= 0) {
                        Widget.createStyled(row, 25 + rank, 0).setRightMargin(4);
                    }
                }
                // Rows are the only choices here, so this picks the last open level.
                choice = count - 1;
                break;
            case 13:
                title(13);
                field = Widget.createTextField(box(column, 0, 120), 1, GameState.playerName, 8, 1);
                item(column, 14, 80);
                break;
            case 17:
            case 18:
            case 19:
                // Titles: string 15 for won, 16 for lost, 19 for endless over.
                title(screen == 17 ? 15 : screen == 18 ? 16 : 19);
                Widget.createText(column, Resources.strings[23] + " " + GameState.currentScore, 0).setBottomMargin(6);
                int rank = GameState.getSlotRank(GameState.selectedSlot - 1);
                // The rank is shown only on a won level.
                if (screen == 17 && rank >= 0) {
                    Widget.createStyled(column, 25 + rank, 0).setBottomMargin(6);
                }
                if (screen == 18) {
                    item(column, 17, 120);
                    item(column, 18, 120);
                } else {
                    item(column, 14, 80);
                }
                break;
            case 23:
                Widget.createGroup(column);
                // The pause title is a box with no choice, painted in the background colour.
                box(column, 20, 140).setValue(0, BACK);
                item(column, 21, 140);
                item(column, 22, 140);
                Widget.createGroup(column);
                break;
        }
        if (count > 0) {
            // Only when there are choices; choice is then below count.
            items[choice].setValue(0, LIT);
        }
        root.validate();
        if (view != null) {
            // The arrows sit at the right edge of the viewport, top and bottom, placed after
            // validate.
            arrowUp.setPosition(view.posX + view.width - arrowUp.getWidth(), view.posY);
            arrowDown.setPosition(view.posX + view.width - arrowDown.getWidth(),
                    view.posY + view.height - arrowDown.getHeight());
            follow();
        }
    }

    private void title(int index) {
        Widget.createStyled(column, index, 0x110).setBottomMargin(6);
    }

    // A filled box of the given width, one text line high, holding string index (none if 0).
    private Widget box(Widget parent, int index, int width) {
        Widget box = Widget.createTiled(parent, width, rowHeight, BOX);
        box.setValue(1, 8);
        box.setBottomMargin(3);
        if (index > 0) {
            Widget.createStyled(box, index, 0);
        }
        return box;
    }

    private Widget item(Widget parent, int index, int width) {
        items[count] = box(parent, index, width);
        return items[count++];
    }

    // Scrolls the level list so the chosen row is inside the viewport, and shows the arrows that
    // lead to more rows.
    private void follow() {
        // Row position inside the list; value 1 of view holds the current scroll offset.
        int top = items[choice].posY - list.posY;
        int bottom = top + items[choice].getTotalHeight();
        int offset = view.getValue(1);
        if (top < offset) {
            view.scrollBy(0, offset - top);
        } else if (bottom > offset + view.height) {
            view.scrollBy(0, offset + view.height - bottom);
        }
        // Read again after scrolling, for the arrows.
        offset = view.getValue(1);
        arrowUp.setVisible(offset > 0);
        arrowDown.setVisible(offset + view.height < list.getTotalHeight());
    }

    private void choose() {
        switch (screen) {
            case 1:
                if (choice == 0) {
                    GameState.careerMode = true;
                    setScreen(6);
                } else if (choice == 1) {
                    GameState.careerMode = false;
                    startGame();
                } else if (choice == 4) {
                    // Only the flag is set; the menu stays as it is.
                    AlbeVio.stateFlags |= 8;
                } else {
                    setScreen(choice == 2 ? 3 : 4);
                }
                break;
            case 4:
                // Back returns without saving.
                if (choice == 3) {
                    setScreen(1);
                    return;
                }
                if (choice == 0) {
                    GameState.setSoundEnabled(!GameState.soundEnabled);
                    GameState.refreshAudio();
                } else if (choice == 1) {
                    GameState.musicMode = !GameState.musicMode;
                    GameState.refreshAudio();
                } else {
                    // Clears both the progress and the high scores.
                    GameState.resetProgress();
                    GameState.resetTopScores();
                }
                GameState.saveGame(false);
                // The rebuild keeps choice, so the same row stays lit.
                build();
                if (choice == 2) {
                    // After a reset, string 24 is added under the choices and the layout is
                    // validated again to place it.
                    Widget.createStyled(column, 24, 0).setTopMargin(6);
                    root.validate();
                }
                break;
            case 6:
                // Row k shows slot k + 1.
                GameState.selectedSlot = choice + 1;
                startGame();
                break;
            case 13:
                String name = field.getText();
                // An empty name is ignored and the entry stays open.
                if (name.length() > 0) {
                    GameState.playerName = name;
                    GameState.insertTopScore(GameState.careerMode);
                    GameState.saveGame(false);
                    setScreen(3);
                }
                break;
            case 17:
            case 19:
                // Won and endless games go to name entry; a lost level offers retry or level
                // select.
                setScreen(13);
                break;
            case 18:
                if (choice == 0) {
                    startGame();
                } else {
                    setScreen(6);
                }
                break;
            case 23:
                if (choice == 0) {
                    GameState.gameScreen.resume();
                    Draw.setScene(GameState.gameScreen);
                } else {
                    GameState.gameScreen.release();
                    // Back to the menu music.
                    GameState.levelMusic = false;
                    GameState.refreshAudio();
                    setScreen(1);
                }
                break;
        }
    }

    private static void startGame() {
        GameState.gameScreen = new GameScreen();
        Draw.setScene(GameState.gameScreen);
    }

    public void onPause() {
        GameState.stopMusic();
    }

    public void resume() {
        GameState.refreshAudio();
    }

    /** Direction and select keys as GameScreen maps them; name entry keeps the digit keys. */
    public int mapKey(int code) {
        // 2097152 always selects. 512 selects except on name entry, where the field gets it.
        if (code == 2097152 || code == 512 && screen != 13) {
            return 0x10000;
        }
        // Name entry passes the direction codes through to the field.
        if (screen != 13) {
            switch (code) {
                case 1:
                    return 64;
                case 2:
                    return 4096;
                case 4:
                    return 256;
                case 8:
                    return 1024;
            }
        }
        return code;
    }

    public void handleKey(int key, boolean pressed, int axisY, int axisX) {
        if (!pressed) {
            return;
        }
        // On name entry, keys 16 to 32768 go to the field before menu handling.
        if (screen == 13 && key >= 16 && key <= 32768) {
            field.processKey(key);
        } else if ((key == 64 || key == 4096) && count > 1) {
            items[choice].setValue(0, BOX);
            // Up adds count - 1, which is one step back modulo count: with 5 choices, 0 goes to 4.
            choice = (choice + (key == 64 ? count - 1 : 1)) % count;
            items[choice].setValue(0, LIT);
            if (view != null) {
                follow();
            }
        } else if (key == 0x10000) {
            if (count > 0) {
                choose();
            } else {
                // Screens with no choices, such as high scores, return to the main menu on select.
                setScreen(1);
            }
        } else if (key == 4194304) {
            // Back: the pause menu continues the game, the main menu stays.
            if (screen == 23) {
                choice = 0;
                choose();
            } else if (screen != 1) {
                setScreen(1);
            }
        }
    }

    public void update() {
        if (field != null) {
            // Runs the multi-tap timer, which ends a letter after two seconds.
            field.processKey(0);
        }
    }

    public void paint(Graphics g) {
        // The pause menu is drawn over the game.
        if (screen == 23) {
            GameState.gameScreen.paint(g);
        } else {
            g.setColor(BACK);
            g.fillRect(0, 0, 176, 208);
        }
        root.paint(g);
        if (view != null) {
            arrowUp.paint(g, Draw.clipRect);
            arrowDown.paint(g, Draw.clipRect);
        }
        GameState.updateLayers(count > 0, screen != 1);
        GameState.getMainScene().paint(g);
    }

    /** Draws the loading text in the middle of the screen. */
    public static void drawLoading(Graphics g) {
        Draw.selectFont(1);
        // Centred: (208 - line height) / 2, across the 176-pixel width.
        Draw.drawStringAligned(g, Resources.strings[28], 0, (208 - Draw.getLineHeight()) / 2, 0, 0x10, 176);
    }
}
