/*
 * Drives the map view: a cursor moves with acceleration and friction, pushes the camera when it
 * reaches a screen edge, and the camera is held inside a diamond derived from the map size. Units
 * and buildings under the cursor are hit-tested, and info panels plus placement, road and cursor
 * overlays are drawn. The class also runs a four-armed context menu with a stack of parent menus,
 * a market grid with a trade slider, a capacity slider, an alert list sorted by type with one
 * blinking active alert, and a queue of dialogs shown one at a time. All state is static: reset
 * must run before any alert call because it creates the alert list, and initView must run for the
 * current home map before updateMotion or clampToBounds because it sets the bounds and speed
 * limits. Text is laid out once by setText and kept in textLayout until resetText clears it, and
 * drawInfo rebuilds it only while it is null.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapController
{
    /**
     * Returns the dialog being shown, or null once nextDialog has found the queue empty.
     */
    public static Canvas getCurrentDialog()
    {
        return currentDialog;
    }

    /**
     * Drops every queued dialog and the current one at once, without the finish, handleMessageEnd
     * or panel pop that nextDialog performs on the one it closes.
     */
    public static void clearDialogs()
    {
        dialogQueue.removeAllElements();
        currentDialog = null;
    }

    /**
     * Puts the text band back at the bottom anchor and drops the cached layout, so the next
     * drawInfo call picks new text for whatever is now hovered or selected.
     */
    public static void resetText()
    {
        textAnchor = 32;
        textLayout = null;
    }

    /**
     * The text band is inset by the width of sprite 121 plus 5 on each side, because + binds
     * tighter than <<: with a 240 px screen and a 20 px sprite the band is 240 - (25 << 1) = 190
     * px wide and starts at x = 25, one line height above the bottom. The previous layout array is
     * passed in and the returned one is stored.
     */
    public static void setText(String s)
    {
        int width = GameUtil.screenWidth - (GameUtil.spriteWidth(121) + 5 << 1);
        int lineHeight = GameUtil.spriteHeight(9);
        textString = GameUtil.wrapText(s);
        textLayout = GameUtil.layoutScrollText(textLayout, textString, 1, GameUtil.spriteWidth(121) + 5, GameUtil.screenHeight - lineHeight, width, lineHeight, 1, 0xffffff, 0);
    }

    /**
     * Draws nothing until setText has built a layout, then resets the clip for the drawing that
     * follows.
     */
    public static void drawTextBox(Graphics g)
    {
        if(textLayout != null)
        {
            GameUtil.drawScrollText(g, textLayout, textString, 1);
            GameUtil.resetClip(g);
        }
    }

    /**
     * Works in two passes. If no text is cached it picks one, preferring the selected building's
     * label, then a text for the selected unit, then the hovered object's label. It then draws the
     * cached text and, above or below it depending on textAnchor, an icon panel whose content
     * depends on which of building, unit or object is set, checked in that order.
     */
    public static void drawInfo(Graphics g)
    {
        if(textLayout == null)
        {
            if(selectedBuilding != null)
            {
                setText(selectedBuilding.getLabel());
            } else
            if(selectedUnit != null)
            {
                String s = null;
                Unit unit = selectedUnit;
                switch(unit.owner)
                {
                case 0:
                case 1:
                    switch(unit.kind)
                    {
                    case 0:
                        s = GameUtil.getText(17);
                        break;

                    case 1:
                        s = GameUtil.getText(38);
                        break;
                    }
                    break;

                case 2:
                    // Owner 2 units get text 65536 while GameState.slot is anything but 6, and
                    // 65537 when it is 6.
                    s = GameUtil.getText(65536 + (GameState.slot != 6 ? 0 : 1));
                    break;
                }
                // s stays null for owners other than 0, 1 and 2, or for owner 0 or 1 with a kind
                // other than 0 or 1, and is still handed to setText.
                setText(s);
            } else
            if(hoveredObject != null && hoveredObject.getLabel() != null)
            {
                setText(hoveredObject.getLabel());
            }
        }
        if(textLayout != null)
        {
            drawTextBox(g);
            int iconWidth = GameUtil.spriteWidth(114);
            int iconHeight = GameUtil.spriteHeight(114);
            int top;
            // At anchor 16 the text sits at the top, so the panel goes just under header sprites
            // 97 and 99 plus 6 px. Otherwise it sits above the bottom bar: the screen height minus
            // the taller of sprites 121 and 9, minus sprite 96, minus 9 px and minus one icon
            // height.
            switch(textAnchor)
            {
            case 16:
                top = GameUtil.spriteHeight(97) + GameUtil.spriteHeight(99) + 6;
                break;

            default:
                top = GameUtil.screenHeight - Math.max(GameUtil.spriteHeight(121), GameUtil.spriteHeight(9)) - GameUtil.spriteHeight(96) - 9 - iconHeight;
                break;
            }
            // Each cell is an icon, a bar 3 px below it and a number 7 px further down, so one row
            // takes icon height + 17 px (barOffset + 14).
            int barOffset = iconHeight + 3;
            int numberOffset = barOffset + 7;
            int rowHeight = barOffset + 14;
            Building building = selectedBuilding;
            MapObject object = hoveredObject;
            Unit unit = selectedUnit;
            if(building != null)
            {
                switch(building.owner)
                {
                case 0:
                    switch(building.type)
                    {
                    // Type 1 buildings show an icon for their stage, then the stats and techs that
                    // TutorialScript's range table lists for this stage or adds at the next stage,
                    // so the player sees what the next level would bring.
                    case 1:
                    {
                        int stage = building.level;
                        int nextStage = stage + 1;
                        int levels = TutorialScript.rangeCount();
                        int statMask = TutorialScript.getRange(stage, 2);
                        int techMask = TutorialScript.getRange(stage, 3);
                        // Only bits that the next stage adds are kept. For example, a current mask
                        // of 0b0101 and a next mask of 0b0111 give 0b0010 new, and the combined
                        // set becomes 0b0111. At the last stage nothing is added.
                        int newStats = nextStage < levels ? ~statMask & TutorialScript.getRange(nextStage, 2) : 0;
                        int newTechs = nextStage < levels ? ~techMask & TutorialScript.getRange(nextStage, 3) : 0;
                        int stats = newStats | statMask;
                        int techs = newTechs | techMask;
                        // stats already at 100 are not shown
                        int bit = 0;
                        // rest is shifted instead of stats so that clearing bits in stats cannot
                        // end the scan early. Every position up to the highest set bit is tested,
                        // and clearing a bit that was never set changes nothing.
                        for(int rest = stats; rest != 0; rest >>>= 1)
                        {
                            if(GameState.stats[bit] == 100)
                                stats &= ~(1 << bit);
                            bit++;
                        }

                        // Techs that the building's supply mask already holds are dropped from the
                        // row; only missing ones are drawn.
                        int missingTechs = techs & ~building.supply;
                        int count = 1 + GameUtil.bitCount(stats) + GameUtil.bitCount(missingTechs);
                        int panelWidth = count * (iconWidth + 3) - 3;
                        // The panel is centred, but never starts left of x = 6.
                        int x = Math.max(6, (GameUtil.screenWidth - panelWidth - 3) / 2);
                        int y = top;
                        if(count != 0)
                        {
                            drawPanelBox(g, x, y, panelWidth, rowHeight);
                            GameUtil.drawFrameAnchored(g, x + iconWidth / 2, y + iconHeight / 2, 87, GameUtil.levelFrame(stage, GameState.stateOf(stage)), 3);
                            // The stage cell's bar shows resourceTotals[stage][0] out of
                            // resourceTotals[stage][1], and the number under it repeats the first
                            // value.
                            drawBar(g, x, y + barOffset, GameState.getHome().resourceTotals[stage][0], GameState.getHome().resourceTotals[stage][1], 101, 102);
                            GameUtil.drawNumber(g, x + iconWidth / 2, y + numberOffset, GameState.getHome().resourceTotals[stage][0], 3, 96);
                            int itemX = x + (iconWidth + 3);
                            int statIndex = 0;
                            while(stats != 0)
                            {
                                if((stats & 1) != 0)
                                {
                                    int level = GameState.stats[statIndex];
                                    GameUtil.drawSprite(g, itemX, y, 114, EconomyManager.tableValue(statIndex << 16, 1));
                                    // The stat bar shows the stat's level out of 100. Background
                                    // 101 marks a stat new at the next stage, and 103 marks one
                                    // already in the current stage's mask.
                                    drawBar(g, itemX, y + barOffset, level, 100, (statMask & 1 << statIndex) == 0 ? 101 : 103, 102);
                                    itemX += iconWidth + 3;
                                }
                                stats >>>= 1;
                                statIndex++;
                            }
                            // Same walk as the stats loop: techIndex tracks the bit position while
                            // the mask shifts right, and only set bits advance itemX.
                            for(int techIndex = 0; missingTechs != 0; techIndex++)
                            {
                                if((missingTechs & 1) != 0)
                                {
                                    GameUtil.drawSprite(g, itemX, y, 114, TutorialScript.getAttribute(techIndex, 0, 3));
                                    GameUtil.drawSprite(g, itemX, y + barOffset, (techMask & 1 << techIndex) == 0 ? 101 : 103);
                                    itemX += iconWidth + 3;
                                }
                                missingTechs >>>= 1;
                            }

                        }
                        break;
                    }

                    // Every other owner-0 building shows one cell per good, plus a coin cell when
                    // stat 7 is nonzero and a storage cell when stat 15 (capacity) is nonzero.
                    default:
                    {
                        int coins = building.getStat(7);
                        int stored = building.amount(0);
                        int capacity = building.getStat(15);
                        boolean showStorage = capacity != 0;
                        int goods = building.goodsCount();
                        int goodsIndex = 0;
                        // When the building doesn't show its first good, that good is left out of
                        // the count and drawing starts at good index 1.
                        if(!building.showsFirstGood())
                        {
                            goods--;
                            goodsIndex++;
                        }
                        int cells = goods;
                        if(showStorage)
                            cells++;
                        if(coins != 0)
                            cells++;
                        if(cells != 0)
                        {
                            // More than four cells wrap to two rows. Goods and extra cells are
                            // each split into columns by ceiling division. For example, 5 goods
                            // plus coins and storage give 7 cells, 2 rows, 3 goods columns and 1
                            // extra column, so the panel is 4 icons wide.
                            int rows = cells > 4 ? 2 : 1;
                            int goodsColumns = (goods + rows - 1) / rows;
                            int extraColumns = (cells - goods + rows - 1) / rows;
                            // At the bottom anchor the panel grows upward, so a second row moves
                            // the top up by one row plus the 5 px gap.
                            if(textAnchor == 32)
                                top -= (rows - 1) * (rowHeight + 5);
                            int panelWidth = (goodsColumns + extraColumns) * (iconWidth + 3) - 3;
                            int left = (GameUtil.screenWidth - panelWidth) / 2;
                            int x = left;
                            int y = top;
                            drawPanelBox(g, x, y, panelWidth, rows * (rowHeight + 5) - 5);
                            int columnsLeft = goodsColumns;
                            for(int drawn = 0; drawn < goods; drawn++)
                            {
                                int good = building.goodAt(goodsIndex);
                                int amount = building.countOf(good);
                                GameUtil.drawSprite(g, x, y, 114, EconomyManager.iconFrame(good));
                                drawBar(g, x, y + barOffset, amount, building.maxSlots(), 101, 102);
                                GameUtil.drawNumber(g, x + iconWidth / 2, y + numberOffset, EconomyManager.displayValue(good), 3, 96);
                                // After goodsColumns icons the next good goes to the start of the
                                // next row.
                                if(--columnsLeft == 0)
                                {
                                    x = left;
                                    y += rowHeight + 5;
                                } else
                                {
                                    x += iconWidth + 3;
                                }
                                goodsIndex++;
                            }

                            // Extra cells sit in their own column(s) right of the goods. With two
                            // rows, coins stay on the first row and storage drops below them. With
                            // one row, storage follows coins to the right.
                            int extraX = left + goodsColumns * (iconWidth + 3);
                            int extraY = top;
                            if(coins != 0)
                            {
                                GameUtil.drawSprite(g, extraX, extraY, 114, 3);
                                GameUtil.drawNumber(g, extraX + iconWidth / 2, extraY + numberOffset, coins, 3, 96);
                                if(rows == 1)
                                    extraX += iconWidth + 3;
                            }
                            if(showStorage)
                            {
                                if(rows > 1)
                                    extraY += rowHeight + 5;
                                GameUtil.drawSprite(g, extraX, extraY, 114, 4);
                                drawBar(g, extraX, extraY + barOffset, stored, capacity, 101, 102);
                                GameUtil.drawNumber(g, extraX + iconWidth / 2, extraY + numberOffset, stored, 3, 96);
                            }
                        }
                        break;
                    }
                    }
                    break;
                }
            } else
            if(unit != null)
                switch(unit.owner)
                {
                // An owner-0 unit shows one storage cell, and only when its capacity is nonzero. A
                // unit of any other owner shows no panel.
                case 0:
                    int stored = unit.amount(0);
                    int capacity = unit.getCapacity();
                    boolean hasCapacity = capacity != 0;
                    int cells = 0;
                    if(hasCapacity)
                        cells++;
                    if(cells == 0)
                        break;
                    int panelWidth = 1 * (iconWidth + 3) - 3;
                    int x = (GameUtil.screenWidth - panelWidth) / 2;
                    int y = top;
                    drawPanelBox(g, x, y, panelWidth, rowHeight);
                    GameUtil.drawSprite(g, x, y, 114, 4);
                    drawBar(g, x, y + barOffset, stored, capacity, 101, 102);
                    GameUtil.drawNumber(g, x + iconWidth / 2, y + numberOffset, stored, 3, 96);
                    break;
                }
            else
            if(object != null)
                switch(object.kind)
                {
                // For objects of kind 64 or 65, the bits of object.level that are also set in the
                // home map's flags each get an icon. The bit index shifted left by 16 is the value
                // iconFrame receives.
                case 64:
                case 65:
                    int mask = object.level & GameState.getHome().flags;
                    int count = GameUtil.bitCount(mask);
                    if(count == 0)
                        break;
                    int panelWidth = count * (iconWidth + 3) - 3;
                    int x = (GameUtil.screenWidth - panelWidth) / 2;
                    int y = top;
                    drawPanelBox(g, x, y, panelWidth, iconHeight);
                    int index = 0;
                    while(mask != 0)
                    {
                        if((mask & 1) != 0)
                        {
                            GameUtil.drawSprite(g, x, y, 114, EconomyManager.iconFrame(index << 16));
                            x += iconWidth + 3;
                        }
                        mask >>>= 1;
                        index++;
                    }
                    break;
                }
        }
    }

    /**
     * Draws a centred cost row: one icon per item with a bar of current stock toward the needed
     * amount, plus a coin cell compared against income minus upkeep. Met requirements show the
     * full sprite 102 instead of a partial bar. A null or empty items array draws nothing, not
     * even the coin cell.
     */
    public static void drawItemRow(Graphics g, int items[], int coins)
    {
        if(items == null || items.length == 0)
            return;
        int iconWidth = GameUtil.spriteWidth(114);
        int iconHeight = GameUtil.spriteHeight(114);
        // The coin cell takes one more icon slot only when coins is nonzero.
        int panelWidth = (items.length + (coins != 0 ? 1 : 0)) * (iconWidth + 3) - 3;
        int x = (GameUtil.screenWidth - panelWidth) / 2;
        int y;
        switch(textAnchor)
        {
        case 16:
            y = GameUtil.spriteHeight(97) + GameUtil.spriteHeight(99) + 6;
            break;

        default:
            y = GameUtil.screenHeight - Math.max(GameUtil.spriteHeight(121), GameUtil.spriteHeight(9)) - GameUtil.spriteHeight(96) - 9 - iconHeight;
            break;
        }
        int barY = y + iconHeight + 2;
        int numberY = barY + 7;
        drawPanelBox(g, x, y, panelWidth, iconHeight + 3 + 14);
        for(int i = 0; i < items.length; i++)
        {
            int item = items[i];
            int needed = EconomyManager.valueMask(item);
            int stock = EconomyManager.stockOfType(item);
            GameUtil.drawSprite(g, x, y, 114, EconomyManager.iconFrame(item));
            // A partial bar on background 103 appears only while stock is short; stock equal to or
            // above the requirement counts as met.
            if(needed > stock)
                drawBar(g, x, barY, stock, needed, 103, 102);
            else
                GameUtil.drawSprite(g, x, barY, 102);
            GameUtil.drawNumber(g, x + iconWidth / 2, numberY, EconomyManager.displayValue(item), 3, 96);
            x += iconWidth + 3;
        }

        if(coins != 0)
        {
            // The coin cell compares the cost with net funds rather than stored coins, so negative
            // net funds always leave it partial.
            int funds = GameState.income - GameState.upkeep;
            GameUtil.drawSprite(g, x, y, 114, 3);
            if(funds >= coins)
                GameUtil.drawSprite(g, x, barY, 102);
            else
                drawBar(g, x, barY, funds, coins, 103, 102);
            GameUtil.drawNumber(g, x + iconWidth / 2, numberY, coins, 3, 96);
        }
    }

    /**
     * Draws panel sprite 7 inset by the border sprite's size less 3 px on every side. With an 8 px
     * border, for example, it starts 5 px right and down and is 10 px narrower and shorter than
     * the box passed in.
     */
    private static void drawPanelBox(Graphics g, int x, int y, int width, int height)
    {
        int borderWidth = GameUtil.spriteWidth(7);
        int borderHeight = GameUtil.spriteHeight(7);
        GameUtil.drawPanel(g, x + borderWidth - 3, y + borderHeight - 3, width - (2 * borderWidth - 6), height - (2 * borderHeight - 6), 7, 60, GameUtil.getColor(12));
    }

    /**
     * The frame advances every 100 units of HG.elapsed and wraps at spriteInfo(178, 2). offset
     * shifts the phase, so drawCursor, which passes x + y of a tile, gets icons on different tiles
     * animating out of step.
     */
    public static void drawCoinIcon(Graphics g, int x, int y, int offset)
    {
        GameUtil.drawSprite(g, x, y, 178, (HG.elapsed / 100 + offset) % GameUtil.spriteInfo(178, 2));
    }

    /**
     * Draws the background sprite, then reveals sprite 102 over a width of 28 * value / max
     * starting 2 px in. For example, 50 of 100 shows 14 px. When max is 0 only the background is
     * drawn, which avoids the division.
     */
    public static void drawBar(Graphics g, int x, int y, int value, int max, int background, int fill)
    {
        GameUtil.drawSprite(g, x, y, background);
        if(max != 0)
        {
            // The clip is saved because clipRect only narrows it. It is restored once the fill is
            // drawn, so later drawing isn't cut to the bar.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x + 2, y, (14 * 2 * value) / max, 14);
            GameUtil.drawSprite(g, x, y, 102);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Only mode 6 has pins. Setting both to -1 is what handleKey reads as "no first corner chosen
     * yet".
     */
    public static void clearPin(int mode)
    {
        switch(mode)
        {
        case 6:
            pinY = pinX = -1;
            break;
        }
    }

    /**
     * Forgets hover, selection, the object being placed and any road paths. Mode and text are left
     * to the caller.
     */
    public static void clearSelections()
    {
        hoveredTile = null;
        hoveredObject = null;
        selectedBuilding = null;
        selectedUnit = null;
        placing = null;
        paths = null;
    }

    /**
     * Anchors the given frame near the bottom-left corner of the screen.
     */
    public static void drawSoftKey(Graphics g, int sprite, int frame)
    {
        GameUtil.drawFrameAnchored(g, 1, GameUtil.screenHeight - 1, sprite, frame, 36);
    }

    /**
     * Anchors a frame of sprite 121 near the bottom-right corner of the screen.
     */
    public static void drawCorner(Graphics g, int frame)
    {
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth - 1, GameUtil.screenHeight - 1, 121, frame, 8 | 0x20);
    }

    /**
     * The coin block and the population block each appear only when their tutorial flag (50 and
     * 49) is set. The bar drawn by drawTiled along the bottom is always drawn.
     */
    public static void drawHeader(Graphics g)
    {
        if(TutorialScript.isLongFlagSet(50))
        {
            // Net funds choose sprite 99 when negative and 98 otherwise, and the displayed value
            // is capped at 9999.
            int funds = GameState.income - GameState.upkeep;
            GameUtil.drawSprite(g, 0, 0, 97);
            GameUtil.drawSprite(g, 0, GameUtil.spriteHeight(97), funds < 0 ? 99 : 98);
            GameUtil.drawNumber(g, 56, 7, EconomyManager.stockOfType(0), 24, 96);
            GameUtil.drawNumber(g, 47, 20, Math.min(funds, 9999), 24, 96);
        }
        if(TutorialScript.isLongFlagSet(49))
        {
            GameUtil.drawSprite(g, GameUtil.screenWidth, 0, 100);
            GameUtil.drawNumber(g, -18 + GameUtil.screenWidth, 7, GameState.getHome().totalPopulation(), 24, 96);
        }
        GameUtil.drawTiled(g, 0, GameUtil.screenHeight, GameUtil.screenWidth, 9);
    }

    /**
     * Hidden while HG has a panel open. An active alert shows its icon on a blink; otherwise the
     * first listed alert, which has the highest type because of the sort, shows steadily. The
     * corner sprite is drawn either way.
     */
    public static void drawAlerts(Graphics g)
    {
        if(!HG.hasPanel())
        {
            if(activeAlert != null)
            {
                // the active alert icon blinks
                if((alertTimer / 200 & 1) == 0)
                    drawSoftKey(g, 118, activeAlert.icon);
                drawSoftKey(g, 122, 0);
            } else
            if(alerts.size() != 0)
            {
                drawSoftKey(g, 118, ((Alert)alerts.firstElement()).icon);
                drawSoftKey(g, 122, 0);
            }
            drawCorner(g, 4);
        }
    }

    /**
     * Has two stages. If the home map has a home and the camera is more than 10 px off from where
     * a Canvas(16) aimed at it would point, that pan is queued as a dialog and nothing else
     * happens. Otherwise, in mode 1, the home switches to the next complete region after the
     * current one, wrapping around, and the camera centres on that region's home.
     */
    public static void focusNextRegion()
    {
        TileMap home = GameState.getHome();
        if(GameState.getHome().home != null)
        {
            Canvas dialog;
            (dialog = new Canvas(16)).setTarget(home.home);
            dialog.duration = 200;
            if(Math.abs(dialog.targetX - home.cameraX) > 10 || Math.abs(dialog.targetY - home.cameraY) > 10)
            {
                enqueueDialog(dialog);
                return;
            }
        }
        if(HG.getMode() == 1)
        {
            int current = GameState.indexOf(GameState.getHome());
            int count = GameState.regionCount();
            // Starting at 1 skips the current region, and the modulo wraps. For example, with 4
            // regions and current index 2 the order tried is 3, 0, 1.
            for(int i = 1; i < count; i++)
            {
                TileMap region;
                if((region = GameState.getRegion((i + current) % count)).complete)
                {
                    GameState.setHome(region);
                    if(region.home != null)
                    {
                        Action capital = region.home;
                        TileMap view;
                        (view = GameState.getHome()).cameraX = (capital.getGridX() + capital.getGridY()) * 44 / 2 - GameUtil.screenWidth / 2;
                        view.cameraY = (capital.getGridY() - capital.getGridX()) * 22 / 2 - GameUtil.screenHeight / 2;
                        if(capital instanceof Building)
                        {
                            Building building;
                            int sizeX = (building = (Building)capital).getStat(10);
                            int sizeY = building.getStat(11);
                            // Buildings are raised by a quarter of (sizeX + sizeY) * 22. A 2 by 2
                            // building, for example, lifts the view by 22 px so its body, not its
                            // base tile, is centred.
                            view.cameraY -= (sizeX + sizeY) * 22 / 2 / 2;
                        }
                        clampToBounds();
                    }
                    // resetMotion also marks the selection dirty, so the updateMotion call
                    // re-hit-tests against the new map before the region name is shown.
                    resetMotion();
                    clampToBounds();
                    updateMotion();
                    setText(region.levelName);
                    return;
                }
            }
        }
    }

    /**
     * Creates a level-0 building owned by 0 and enters mode 4. It is put under the cursor tile
     * when the cursor is active, otherwise under the tile at the screen centre.
     */
    public static void startPlacement(int type, int variant)
    {
        Building building = Building.create(GameState.getHome(), type, 0, (byte)0);
        HG.setMode(4);
        placing = building;
        if(cursorActive)
        {
            placing.placeAt(GameState.getHome(), cursorTileX, cursorTileY);
            return;
        }
        int halfWidth = GameUtil.screenWidth / 2;
        int halfHeight = GameUtil.screenHeight / 2;
        Action target = placing;
        TileMap home = GameState.getHome();
        // Screen-to-tile uses column = sx / 2 - sy and row = sx / 2 + sy, each divided by 22,
        // after adding 22 and 11 to the camera-relative point. For example, sx 330 and sy 55 give
        // column (165 - 55) / 22 = 5 and row (165 + 55) / 22 = 10. Integer division truncates
        // toward zero.
        int screenX = halfWidth + GameState.getHome().cameraX + 22;
        int screenY = halfHeight + GameState.getHome().cameraY + 11;
        target.placeAt(home, (screenX / 2 - screenY) / 22, (screenX / 2 + screenY) / 22);
    }

    /**
     * Sets whichever selection matches the node's type and leaves the other selection as it was.
     */
    public static void select(Node node)
    {
        if(node instanceof Building)
            selectedBuilding = (Building)node;
        if(node instanceof Unit)
            selectedUnit = (Unit)node;
    }

    /**
     * Compares by reference against both selections, so a null node matches while either selection
     * is empty.
     */
    public static boolean isSelected(Node node)
    {
        return selectedBuilding == node || selectedUnit == node;
    }

    public static void postAlert(byte type, Node node)
    {
        postAlert(type, node, true);
    }

    /**
     * Merges by type: an alert of the same type gets the node added if it is new and non-null, and
     * is re-armed. Otherwise a new alert is created and sorted in. Nothing is posted until
     * tutorial flag 48 is set, and types 4, 9 and 10 also need their own flags (56, 55 and 55).
     */
    public static void postAlert(byte type, Node node, boolean show)
    {
        if(!TutorialScript.isLongFlagSet(48))
            return;
        switch(type)
        {
        case 4:
            if(!TutorialScript.isLongFlagSet(56))
                return;
            break;

        case 9:
        case 10:
            if(!TutorialScript.isLongFlagSet(55))
                return;
            break;
        }
        int index = alerts.size();
        while(--index >= 0)
        {
            Alert alert;
            if((alert = (Alert)alerts.elementAt(index)).type == type)
            {
                // The node counts as new only when it isn't already in the alert's entity list; a
                // null node is never added to an existing alert.
                if(!(alert.entities != null ? alert.entities.contains(node) : false) && node != null)
                {
                    alert.add(node);
                    // A dismissed alert takes the node silently on this call; the line after
                    // re-arms it, so later posts show it again.
                    if(!alert.dismissed && show)
                        showAlert(alert);
                }
                alert.dismissed = false;
                return;
            }
        }
        Alert alert = new Alert(type);
        alert.add(node);
        if(TutorialScript.isLongFlagSet(48))
        {
            alerts.addElement(alert);
            // keep the list sorted by descending type
            int count = alerts.size();
            boolean sorted;
            // Bubble sort, descending by type. The new alert starts at the end and rises past
            // every lower type. For example, types [9, 4] plus 6 become [9, 4, 6] and then [9, 6,
            // 4]. Each pass shortens the range by one, and a pass with no swap ends the sort.
            do
            {
                sorted = true;
                int i = count;
                while(--i != 0)
                {
                    Alert current = (Alert)alerts.elementAt(i);
                    Alert previous;
                    if((previous = (Alert)alerts.elementAt(i - 1)).type < current.type)
                    {
                        alerts.setElementAt(current, i - 1);
                        alerts.setElementAt(previous, i);
                        sorted = false;
                    }
                }
                count--;
            } while(!sorted);
            if(show)
                showAlert(alert);
        }
    }

    /**
     * Removes the alert of the given type, scanning from the end. With a node, only that node is
     * removed, and the alert goes only once it is empty. With null, the whole alert goes. If the
     * removed alert was the active one, the active slot is cleared so drawAlerts stops showing it.
     */
    public static void removeAlert(byte type, Node node)
    {
        int index = alerts.size();
        while(--index >= 0)
        {
            Alert alert;
            if((alert = (Alert)alerts.elementAt(index)).type != type)
                continue;
            if(node != null)
            {
                alert.remove(node);
                if(!alert.isEmpty())
                    continue;
            }
            if(activeAlert == alert)
                activeAlert = null;
            alerts.removeElementAt(index);
            break;
        }
    }

    /**
     * Empties the alert's entities and marks it dismissed but keeps it in the list; the next
     * postAlert of that type re-arms it. Returns whether an alert of that type was found.
     */
    public static boolean clearAlert(byte type)
    {
        int index = alerts.size();
        while(--index >= 0)
        {
            Alert alert;
            if((alert = (Alert)alerts.elementAt(index)).type == type)
            {
                if(alert.entities != null)
                    alert.entities.removeAllElements();
                alert.dismissed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one node out of every alert. The scan runs backwards so that removing an emptied alert
     * doesn't shift the elements still to visit. postAlert keeps at most one alert per type, so
     * removeAlert(type, null) removes exactly this one.
     */
    public static void removeFromAlerts(Node node)
    {
        int index = alerts.size();
        while(--index >= 0)
        {
            Alert alert;
            (alert = (Alert)alerts.elementAt(index)).remove(node);
            if(alert.isEmpty())
                removeAlert(alert.type, null);
        }
    }

    /**
     * Makes the alert active for 4000 timer units and runs tutorial advice 7. Type 1 alerts get no
     * text and no sound; every other type shows its text and plays sound 26.
     */
    private static void showAlert(Alert alert)
    {
        TutorialScript.triggerAdvice(7);
        activeAlert = alert;
        alertTimer = 4000;
        switch(alert.type)
        {
        case 1:
            return;

        default:
            setText(alert.text);
            GameUtil.playSound(26);
            return;
        }
    }

    /**
     * Each call takes 30 off the timer, so from 4000 the active alert clears on the 134th call.
     * With no active alert and pruneEmpty set, one empty alert at the head of the list is dropped
     * per call.
     */
    public static void updateAlerts(boolean pruneEmpty)
    {
        if(activeAlert != null)
        {
            if((alertTimer -= 30) <= 0)
                activeAlert = null;
        } else
        {
            Alert alert;
            if(pruneEmpty && alerts.size() != 0 && (alert = (Alert)alerts.firstElement()).isEmpty())
                removeAlert(alert.type, null);
        }
    }

    /**
     * Prunes empty alerts first so the list shows only live ones. If the active alert's activate
     * returns true, that replaces the list; otherwise a MenuScreen with one row per alert is
     * pushed.
     */
    public static void openAlertList()
    {
        for(int i = alerts.size(); --i >= 0;)
        {
            Alert alert;
            if((alert = (Alert)alerts.elementAt(i)).isEmpty())
                removeAlert(alert.type, null);
        }

        // A zero timer makes the next updateAlerts call clear the active alert, and until then the
        // blink test shows its icon.
        alertTimer = 0;
        if(activeAlert != null && activeAlert.activate())
            return;
        if(alerts.size() != 0)
        {
            MenuScreen screen;
            (screen = new MenuScreen()).rightSoftTarget = 12289;
            screen.rightSoftMode = 2;
            screen.style = 7;
            for(int i = 0; i < alerts.size(); i++)
            {
                screen.addItem(new ItemView((Alert)alerts.elementAt(i)));
            }

            HG.pushPanel(screen);
        }
    }

    /**
     * Speeds scale with the smaller screen side and are at least 1. For example, a 240 x 320
     * screen gives a max speed of 240 * 30 / 750 = 9, an acceleration of 270 / 250 = 1 and a
     * friction of 270 / 100 = 2.
     */
    public static void initView()
    {
        TileMap home = GameState.getHome();
        computeBounds();
        cursorX = GameUtil.screenWidth / 4;
        cursorY = GameUtil.screenHeight / 4;
        maxSpeed = Math.max(1, Math.min(GameUtil.screenWidth, GameUtil.screenHeight) * 30 / 750);
        acceleration = Math.max(1, maxSpeed * 30 / 250);
        friction = Math.max(1, maxSpeed * 30 / 100);
        // With no home on the map the camera starts at the top corner's x and the right corner's y
        // from computeBounds. Otherwise it is centred on the home's tile with the same 22/11
        // projection used elsewhere.
        if(GameState.getHome().home == null)
        {
            home.cameraX = topX;
            home.cameraY = rightY;
            return;
        }
        home.cameraX = GameState.getHome().home.posX * 22 + GameState.getHome().home.posY * 22 - GameUtil.screenWidth / 2;
        home.cameraY = GameState.getHome().home.posY * 11 - GameState.getHome().home.posX * 11 - GameUtil.screenHeight / 2;
    }

    /**
     * Must run before any alert method, since it is where the alert list is created.
     */
    public static void reset()
    {
        clearDialogs();
        resetText();
        alerts = new Vector();
        activeAlert = null;
    }

    /**
     * Builds the diamond of allowed camera positions. The map's corners are projected to screen
     * space, trimmed by fixed pixel amounts, widened when the map spans less than half the screen,
     * then shifted from "corner point in view" to the camera's top-left. For example, width 20 and
     * height 30 put top at (440, -220), bottom at (660, 330) and right at (1100, 110) before the
     * trims.
     */
    public static void computeBounds()
    {
        if(GameState.getHome() == null)
            return;
        int mapWidth = GameState.getHome().width;
        int mapHeight = GameState.getHome().height;
        // corners of the isometric map in screen space
        topX = mapWidth * 44 / 2;
        topY = mapWidth * 22 / -2;
        leftX = 0;
        leftY = 0;
        bottomX = mapHeight * 44 / 2;
        bottomY = mapHeight * 22 / 2;
        rightX = bottomX + topX;
        rightY = bottomY + topY;
        topX -= 22;
        topY -= 22;
        leftX -= 29;
        bottomX -= 22;
        bottomY -= 5;
        rightX -= 14;
        rightY -= 11;
        // If the span from the lower of the side corners down to the bottom corner is under half
        // the screen height, top and bottom are pushed apart by the shortfall so the view still
        // has room to scroll.
        if(bottomY - Math.max(leftY, rightY) < GameUtil.screenHeight / 2)
        {
            int extra = GameUtil.screenHeight / 2 - (bottomY - Math.max(leftY, rightY));
            topY -= extra;
            bottomY += extra;
        }
        if(rightX - Math.max(topX, bottomX) < GameUtil.screenWidth / 2)
        {
            int extra = GameUtil.screenWidth / 2 - (rightX - Math.max(topX, bottomX));
            leftX -= extra;
            rightX += extra;
        }
        // Because the camera is the view's top-left, these offsets keep the top corner at
        // top-centre, the left corner at left-middle, the bottom corner at bottom-centre and the
        // right corner at right-middle of the screen at the limits.
        topX -= GameUtil.screenWidth / 2;
        leftY -= GameUtil.screenHeight / 2;
        bottomX -= GameUtil.screenWidth / 2;
        bottomY -= GameUtil.screenHeight;
        rightX -= GameUtil.screenWidth;
        rightY -= GameUtil.screenHeight / 2;
        // The edge lengths let clampToBounds turn a cross product into a pixel distance from that
        // edge.
        topLeftLength = Math.sqrt((topX - leftX) * (topX - leftX) + (topY - leftY) * (topY - leftY));
        bottomLeftLength = Math.sqrt((bottomX - leftX) * (bottomX - leftX) + (bottomY - leftY) * (bottomY - leftY));
        bottomRightLength = Math.sqrt((bottomX - rightX) * (bottomX - rightX) + (bottomY - rightY) * (bottomY - rightY));
        topRightLength = Math.sqrt((topX - rightX) * (topX - rightX) + (topY - rightY) * (topY - rightY));
    }

    public static void refreshCursorClamp()
    {
        clampToBounds();
    }

    /**
     * For each edge, taken in the order top to left, left to bottom, bottom to right and right to
     * top, the cross product of the edge with the camera offset is positive when the camera is
     * past it. This also sets speedFactor, which updateMotion applies to vertical movement: 1
     * inside, 4 past only a bottom edge, and 3 past a top edge.
     */
    public static void clampToBounds()
    {
        TileMap map = GameState.getHome();
        // positive values mean the view lies outside that edge
        int topLeft = (map.cameraY - topY) * (leftX - topX) - (map.cameraX - topX) * (leftY - topY);
        int bottomLeft = (map.cameraY - leftY) * (bottomX - leftX) - (map.cameraX - leftX) * (bottomY - leftY);
        int bottomRight = (map.cameraY - bottomY) * (rightX - bottomX) - (map.cameraX - bottomX) * (rightY - bottomY);
        int topRight = (map.cameraY - rightY) * (topX - rightX) - (map.cameraX - rightX) * (topY - rightY);
        if(topRight <= 0 && topLeft <= 0)
        {
            if(bottomRight <= 0 && bottomLeft <= 0)
                speedFactor = 1;
            else
                speedFactor = 4;
        } else
        {
            speedFactor = 3;
        }
        boolean snapped = false;
        // Past two edges that meet at a corner, each value is divided by its edge length to get a
        // distance. Only the larger one is kept, so the projection below slides along that edge.
        // On a tie the camera snaps to the shared corner.
        if(topLeft > 0 && bottomLeft > 0)
        {
            bottomLeft = (int)((double)bottomLeft / bottomLeftLength);
            topLeft = (int)((double)topLeft / topLeftLength);
            if(topLeft > bottomLeft)
            {
                bottomLeft = 0;
            } else
            if(bottomLeft > topLeft)
            {
                topLeft = 0;
            } else
            {
                map.cameraX = leftX;
                map.cameraY = leftY;
                snapped = true;
            }
        } else
        if(bottomLeft > 0 && bottomRight > 0)
        {
            bottomLeft = (int)((double)bottomLeft / bottomLeftLength);
            bottomRight = (int)((double)bottomRight / bottomRightLength);
            if(bottomLeft > bottomRight)
            {
                bottomRight = 0;
            } else
            if(bottomRight > bottomLeft)
            {
                bottomLeft = 0;
            } else
            {
                map.cameraX = bottomX;
                map.cameraY = bottomY;
                snapped = true;
            }
        } else
        if(bottomRight > 0 && topRight > 0)
        {
            topRight = (int)((double)topRight / topRightLength);
            bottomRight = (int)((double)bottomRight / bottomRightLength);
            if(bottomRight > topRight)
            {
                topRight = 0;
            } else
            if(topRight > bottomRight)
            {
                bottomRight = 0;
            } else
            {
                map.cameraX = rightX;
                map.cameraY = rightY;
                snapped = true;
            }
        } else
        if(topRight > 0 && topLeft > 0)
        {
            topRight = (int)((double)topRight / topRightLength);
            topLeft = (int)((double)topLeft / topLeftLength);
            if(topRight > topLeft)
            {
                topLeft = 0;
            } else
            if(topLeft > topRight)
            {
                topRight = 0;
            } else
            {
                map.cameraX = topX;
                map.cameraY = topY;
                snapped = true;
            }
        }
        // At most one edge is corrected per call, tried in the order top-left, bottom-left,
        // bottom-right, top-right.
        if(!snapped)
            if(topLeft > 0)
                projectOntoEdge(topX, topY, leftX, leftY);
            else
            if(bottomLeft > 0)
            {
                projectOntoEdge(leftX, leftY, bottomX, bottomY);
                map.cameraY--;
            } else
            if(bottomRight > 0)
                projectOntoEdge(bottomX, bottomY, rightX, rightY);
            else
            if(topRight > 0)
                projectOntoEdge(rightX, rightY, topX, topY);
    }

    /**
     * Moves the camera to the nearest point of the segment: t is the projection parameter dot(p -
     * a, b - a) / |b - a|², clamped to 0..1 so the point can't pass either end. For example, with
     * segment (0,0)-(100,0) and camera (30,-20), t is 0.3 and the camera lands on (30,0).
     */
    private static void projectOntoEdge(int x1, int y1, int x2, int y2)
    {
        TileMap map = GameState.getHome();
        double px = map.cameraX;
        double py = map.cameraY;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double t = ((px - (double)x1) * (double)(x2 - x1) + (py - (double)y1) * (double)(y2 - y1)) / (dx * dx + dy * dy);
        if(t < 0D)
            t = 0D;
        if(t > 1.0D)
            t = 1.0D;
        map.cameraX = (int)((double)x1 + t * (double)(x2 - x1));
        map.cameraY = (int)((double)y1 + t * (double)(y2 - y1));
    }

    /**
     * Private so the class is used only through its static members.
     */
    private MapController()
    {
    }

    /**
     * Stops both axes at once, with no friction glide, and marks the selection dirty so the next
     * updateMotion re-hit-tests under the cursor.
     */
    public static void resetMotion()
    {
        selectionDirty = true;
        directionX = 0;
        velocityX = 0;
        directionY = 0;
        velocityY = 0;
    }

    public static void enableFollow()
    {
        cursorActive = true;
    }

    public static boolean isFollowing()
    {
        return cursorActive;
    }

    /**
     * Each axis accelerates toward its held direction up to the max speed. A released axis loses
     * friction per call until its speed is no more than friction, then stops. With acceleration 1,
     * max 9 and friction 2, holding gives 1, 2 … 9, and releasing gives 9, 7, 5, 3, 1, 0. The
     * vertical axis multiplies both acceleration and limit by speedFactor.
     */
    public static void updateMotion()
    {
        if(!cursorActive)
            return;
        TileMap map = GameState.getHome();
        if(directionX != 0)
        {
            velocityX += acceleration * directionX;
            if(Math.abs(velocityX) > maxSpeed)
                velocityX = directionX * maxSpeed;
        } else
        if(Math.abs(velocityX) > friction)
            velocityX -= friction * GameUtil.sign(velocityX);
        else
            velocityX = 0;
        if(directionY != 0)
        {
            velocityY += acceleration * speedFactor * directionY;
            if(Math.abs(velocityY) > maxSpeed * speedFactor)
                velocityY = directionY * maxSpeed * speedFactor;
            // The text band is re-anchored only while a vertical direction is held, since only
            // vertical movement can move the cursor across the screen's middle.
            updateTextPosition();
        } else
        if(Math.abs(velocityY) > friction)
            velocityY -= friction * GameUtil.sign(velocityY);
        else
            velocityY = 0;
        cursorX += velocityX;
        cursorY += velocityY;
        // the cursor pushes the view when it reaches the screen edge
        if(cursorX < 0)
        {
            map.cameraX += cursorX;
            cursorX = 0;
        }
        if(cursorY < 0)
        {
            map.cameraY += cursorY;
            cursorY = 0;
        }
        if(cursorX > GameUtil.screenWidth - 2)
        {
            map.cameraX += cursorX - (GameUtil.screenWidth - 2);
            cursorX = GameUtil.screenWidth - 2;
        }
        // The cursor stays above the bottom bar (sprite 9 plus 3 px) rather than reaching the
        // bottom edge.
        int bottomMargin = GameUtil.spriteHeight(9) + 3;
        if(cursorY > GameUtil.screenHeight - bottomMargin)
        {
            map.cameraY += cursorY - (GameUtil.screenHeight - bottomMargin);
            cursorY = GameUtil.screenHeight - bottomMargin;
        }
        int screenX = cursorX + GameState.getHome().cameraX + 22;
        int screenY = cursorY + GameState.getHome().cameraY + 11;
        int column = screenX / 2 - screenY;
        int row = screenX / 2 + screenY;
        int oldTileX = cursorTileX;
        int oldTileY = cursorTileY;
        cursorTileX = column / 22;
        cursorTileY = row / 22;
        // The object being placed moves, and the selection is marked dirty, only when the cursor
        // enters a new tile, not on every pixel step.
        if(cursorTileX != oldTileX || cursorTileY != oldTileY)
        {
            if(placing != null)
                placing.placeAt(GameState.getHome(), cursorTileX, cursorTileY);
            selectionDirty = true;
        }
        refreshSelection();
        switch(HG.getMode())
        {
        default:
            break;

        // In road mode the last path is rebuilt every frame between the cursor tile and its start
        // tile. findPath with argument 2 is tried first, and a straight path is used when it
        // returns null or a path without a route.
        case 5:
            if(paths.size() > 0)
            {
                Path last = (Path)paths.lastElement();
                int startX = last.xs.first();
                int startY = last.ys.first();
                Path path;
                if((path = Path.findPath(map, cursorTileX, cursorTileY, startX, startY, 2)) == null || !path.hasPath())
                    path = Path.straightPath(startX, startY, cursorTileX, cursorTileY);
                paths.removeElementAt(paths.size() - 1);
                paths.addElement(path);
            }
            break;
        }
    }

    /**
     * Runs only when marked dirty. It clears hover and selection, sprite-tests units and then
     * buildings on the tiles in front of the cursor, and falls back to what stands on the cursor's
     * own tile. Mode 3 keeps the menu's text, mode 4 only re-anchors it, and every other mode
     * drops the text so drawInfo rebuilds it for the new target.
     */
    private static void refreshSelection()
    {
        if(!selectionDirty)
            return;
        selectionDirty = false;
        TileMap map = GameState.getHome();
        hoveredTile = null;
        hoveredObject = null;
        selectedBuilding = null;
        selectedUnit = null;
        if(map.inBounds(cursorTileX, cursorTileY))
            hoveredTile = map.tiles[cursorTileX][cursorTileY];
        boolean found = false;
        // look at the tiles in front of the cursor first
        for(int depth = 3; --depth >= 0;)
        {
            int x = cursorTileX - depth;
            int y = cursorTileY + depth;
            if(checkUnitAt(x - 1, y) || checkUnitAt(x, y + 1) || checkUnitAt(x - 1, y + 1))
            {
                found = true;
                break;
            }
            if(checkBuildingAt(x - 1, y) || checkBuildingAt(x, y + 1) || checkBuildingAt(x - 1, y + 1))
            {
                found = true;
                break;
            }
            if(depth == 0)
                found = checkBuildingAt(x, y) | checkUnitAt(x, y);
        }

        if(!found)
        {
            if(hoveredTile != null)
                selectedBuilding = (hoveredObject = map.objects[cursorTileX][cursorTileY]) == null ? null : hoveredObject.extra;
            selectedUnit = map.findUnitAt(cursorTileX, cursorTileY);
        }
        switch(HG.getMode())
        {
        case 3:
            break;

        case 4:
            updateTextPosition();
            break;

        default:
            resetText();
            updateTextPosition();
            break;
        }
    }

    /**
     * Hit-tests the object on a tile by giving GameUtil.hitTest the sprite's position relative to
     * the cursor. Objects with hasFlag2 are skipped. When the object belongs to a building
     * (extra), the building's own origin tile and stat-13 sprite are tested instead, so any tile
     * of a large building selects the whole of it.
     */
    private static boolean checkBuildingAt(int x, int y)
    {
        if(!GameState.getHome().inBounds(x, y))
            return false;
        int screenX = (x + y) * 22 - GameState.getHome().cameraX - cursorX;
        int screenY = (y - x) * 11 - GameState.getHome().cameraY - cursorY;
        MapObject object;
        if((object = GameState.getHome().objects[x][y]) != null && !object.hasFlag2())
        {
            int sprite = object.baseSprite;
            int frame = object.frame;
            if(object.extra != null)
            {
                screenX = (object.extra.posX + object.extra.posY) * 22 - GameState.getHome().cameraX - cursorX;
                screenY = (object.extra.posY - object.extra.posX) * 11 - GameState.getHome().cameraY - cursorY;
                sprite = object.extra.getStat(13);
                frame = 0;
            }
            if(GameUtil.hitTest(sprite, frame, screenX, screenY))
            {
                hoveredObject = object;
                selectedBuilding = object.extra;
                return true;
            }
        }
        return false;
    }

    /**
     * Same relative-position hit test for the unit found on the tile, using its sprite and facing
     * frame.
     */
    private static boolean checkUnitAt(int x, int y)
    {
        Unit unit;
        if((unit = GameState.getHome().findUnitAt(x, y)) != null)
        {
            int screenX = (x * 22 + y * 22) - GameState.getHome().cameraX - cursorX;
            int screenY = y * 11 - x * 11 - GameState.getHome().cameraY - cursorY;
            if(GameUtil.hitTest(unit.getSpriteId(), unit.getFacingFrame(), screenX, screenY))
            {
                selectedUnit = unit;
                return true;
            }
        }
        return false;
    }

    /**
     * Re-runs placeAt on the object's current tile and uses its result as whether the spot is
     * allowed; false when nothing is being placed.
     */
    public static boolean canPlace()
    {
        if(placing != null)
            return placing.placeAt(GameState.getHome(), placing.getGridX(), placing.getGridY());
        return false;
    }

    /**
     * In road mode placing holds the object from MapObject.createCastle, and drawCursor runs
     * placeAt with it on each path tile to check it. paths starts empty, and the first confirm
     * adds the first segment.
     */
    public static void startRoadMode()
    {
        placing = MapObject.createCastle();
        paths = new Vector();
        HG.setMode(5);
    }

    public static Building getSelectedBuilding()
    {
        return selectedBuilding;
    }

    public static Unit getSelectedUnit()
    {
        return selectedUnit;
    }

    public static Action getPlacing()
    {
        return placing;
    }

    /**
     * For buildings with a margin (stat 9), marks the ring of tiles around the size given by stats
     * 10 and 11 and skips the tiles inside it. When stat 14 is 0 every in-bounds ring tile gets
     * frame 32. Otherwise only tiles that are blocked, plain and free of objects, or hold a
     * hasFlag2 object, get frame 0.
     */
    public static void drawFootprint(Graphics g)
    {
        if(!(placing instanceof Building))
            return;
        Building building;
        int margin = (building = (Building)placing).getStat(9);
        int checkTiles = building.getStat(14);
        if(margin != 0)
        {
            int sizeX = building.getStat(10);
            int sizeY = building.getStat(11);
            int dx = sizeX + margin;
            while(--dx >= -margin)
            {
                int dy = sizeY + margin;
                while(--dy >= -margin)
                {
                    if(dx >= 0 && dx < sizeX && dy >= 0 && dy < sizeY)
                        continue;
                    int x = building.posX + dx;
                    // The footprint runs downward in y from posY. For example, sizeY 2 with margin
                    // 1 walks y from posY + 1 down to posY - 2, so the building covers posY - 1 to
                    // posY and the ring covers the rows on either side.
                    int y = building.posY + dy - sizeY + 1;
                    int screenX = (x + y) * 44 / 2 - GameState.getHome().cameraX;
                    int screenY = (y - x) * 22 / 2 - GameState.getHome().cameraY;
                    if(GameState.getHome().inBounds(x, y))
                    {
                        MapObject object = GameState.getHome().objects[x][y];
                        TileInfo tile = GameState.getHome().tiles[x][y];
                        if(checkTiles == 0)
                        {
                            GameUtil.drawSprite(g, screenX, screenY, 46, 32);
                            continue;
                        }
                        if(tile.isBlocked() && tile.isPlain() && (object == null || object.hasFlag2()))
                            GameUtil.drawSprite(g, screenX, screenY, 46, 0);
                    }
                }
            }
        }
    }

    /**
     * What is drawn depends on the mode. Mode 4 draws the placement overlay and, for some
     * buildings, an icon panel. Mode 5 draws every road path with start and end markers. Other
     * modes draw the cursor, or an edge arrow when the cursor is pushing the view.
     */
    public static void drawCursor(Graphics g)
    {
        switch(HG.getMode())
        {
        case 4:
            if(placing != null)
            {
                placing.drawOverlay(g);
                if(cursorActive)
                    GameUtil.drawSprite(g, cursorX, cursorY, 95, 16406);
                if(placing instanceof Building)
                {
                    Building building;
                    MapObject object;
                    // A building with flag 262144 over a kind-64 or kind-65 object shows the
                    // object's level bits that the home flags share, as in drawInfo. The method
                    // then returns, so the type-1 panel below is not drawn as well.
                    if((building = (Building)placing).hasFlag(262144) && GameState.getHome().inBounds(cursorTileX, cursorTileY) && (object = GameState.getHome().objects[cursorTileX][cursorTileY]) != null
                            && (object.kind == 64 || object.kind == 65))
                    {
                        int iconWidth = GameUtil.spriteWidth(114);
                        int iconHeight = GameUtil.spriteHeight(114);
                        int mask;
                        if((mask = object.level & GameState.getHome().flags) != 0)
                        {
                            int count = GameUtil.bitCount(mask);
                            int panelWidth = count * (iconWidth + 3) - 3;
                            int screenX = (placing.getGridX() + placing.getGridY()) * 44 / 2 - GameState.getHome().cameraX;
                            int screenY = (placing.getGridY() - placing.getGridX()) * 22 / 2 - GameState.getHome().cameraY;
                            // The panel starts at the placed tile's screen position but is pulled
                            // left and up so it stays on screen and above the bottom bar.
                            int x = Math.min(screenX, GameUtil.screenWidth - panelWidth);
                            int y = Math.min(screenY, GameUtil.screenHeight - iconHeight - GameUtil.spriteHeight(9));
                            drawPanelBox(g, x, y, panelWidth, iconHeight);
                            int index = 0;
                            while(mask != 0)
                            {
                                if((mask & 1) != 0)
                                {
                                    GameUtil.drawSprite(g, x, y, 114, EconomyManager.iconFrame(index << 16));
                                    x += iconWidth + 3;
                                }
                                mask >>>= 1;
                                index++;
                            }
                        }
                        return;
                    }
                    if(building.type == 1 && GameState.getHome().inBounds(cursorTileX, cursorTileY))
                    {
                        int iconWidth = GameUtil.spriteWidth(114);
                        int iconHeight = GameUtil.spriteHeight(114);
                        // Only bits 13 to 16 (0x1e000) of the overlap mask are shown. index counts
                        // from bit 0, so the attribute lookups use indices 13 to 16.
                        int effects = GameState.getHome().getOverlapMask(building);
                        int mask;
                        if((mask = effects & 0x1e000) != 0)
                        {
                            int count = GameUtil.bitCount(mask);
                            int panelWidth = count * (iconWidth + 3) - 3;
                            int screenX = (placing.getGridX() + placing.getGridY()) * 44 / 2 - GameState.getHome().cameraX;
                            int screenY = (placing.getGridY() - placing.getGridX()) * 22 / 2 - GameState.getHome().cameraY;
                            int x = Math.min(screenX, GameUtil.screenWidth - panelWidth);
                            int y = Math.min(screenY, GameUtil.screenHeight - iconHeight - GameUtil.spriteHeight(9));
                            drawPanelBox(g, x, y, panelWidth, iconHeight);
                            int index = 0;
                            while(mask != 0)
                            {
                                if((mask & 1) != 0)
                                {
                                    GameUtil.drawSprite(g, x, y, 114, TutorialScript.getAttribute(index, 0, 3));
                                    x += iconWidth + 3;
                                }
                                mask >>>= 1;
                                index++;
                            }
                        }
                    }
                    return;
                }
            }
            break;

        case 5:
        {
            for(int i = 0; i < paths.size(); i++)
            {
                Path path = (Path)paths.elementAt(i);
                // blocked paths are drawn with another frame
                int frame = 0;
                // Any tile on which placeAt fails draws the whole path with frame 16. placeAt also
                // moves the castle object, so it ends on the last tile tested.
                for(int step = 0; step < path.length; step++)
                {
                    int x = path.xs.get(step);
                    int y = path.ys.get(step);
                    if(!placing.placeAt(GameState.getHome(), x, y))
                    {
                        frame = 16;
                        break;
                    }
                }

                for(int step = 0; step < path.length; step++)
                {
                    int x = path.xs.get(step);
                    int y = path.ys.get(step);
                    GameUtil.drawSprite(g, x * 22 + y * 22 - GameState.getHome().cameraX, y * 11 - x * 11 - GameState.getHome().cameraY, 46, frame);
                }

                int startX = path.xs.first();
                int startY = path.ys.first();
                int endX = path.xs.last();
                int endY = path.ys.last();
                // The start marker is skipped for a one-tile path, so it doesn't stack on the end
                // marker. Passing x + y as the offset keeps the two animations out of step.
                if(startX != endX || startY != endY)
                    drawCoinIcon(g, (startX + startY) * 22 - GameState.getHome().cameraX, (startY - startX) * 11 - GameState.getHome().cameraY - 11, startX + startY);
                drawCoinIcon(g, (endX + endY) * 22 - GameState.getHome().cameraX, (endY - endX) * 11 - GameState.getHome().cameraY - 11, endX + endY);
            }

            if(cursorActive)
            {
                // Before the first segment exists, the preview object follows the cursor tile so
                // the player sees where a road would start.
                if(paths.size() == 0)
                {
                    placing.placeAt(GameState.getHome(), cursorTileX, cursorTileY);
                    placing.drawOverlay(g);
                }
                GameUtil.drawSprite(g, cursorX, cursorY, 95, 16406);
                return;
            }
            break;
        }

        default:
            if(cursorActive)
            {
                boolean arrowShown = false;
                // Only the first nonzero direction is checked, X before Y. The arrow replaces the
                // cursor only while moving toward an edge and within half an arrow sprite of it.
                if(directionX < 0)
                {
                    if(cursorX < GameUtil.spriteWidth(18) / 2)
                    {
                        arrowShown = true;
                        GameUtil.drawSprite(g, cursorX, cursorY, 18, 16390);
                    }
                } else
                if(directionX > 0)
                {
                    if(cursorX > GameUtil.screenWidth - GameUtil.spriteWidth(18) / 2)
                    {
                        arrowShown = true;
                        GameUtil.drawSprite(g, cursorX, cursorY, 18, 16391);
                    }
                } else
                if(directionY < 0)
                {
                    if(cursorY < GameUtil.spriteHeight(18) / 2)
                    {
                        arrowShown = true;
                        GameUtil.drawSprite(g, cursorX, cursorY, 18, 16388);
                    }
                } else
                if(directionY > 0 && cursorY > GameUtil.screenHeight - GameUtil.spriteHeight(18) / 2 - GameUtil.spriteHeight(9))
                {
                    arrowShown = true;
                    GameUtil.drawSprite(g, cursorX, cursorY, 18, 16389);
                }
                if(!arrowShown)
                    GameUtil.drawSprite(g, cursorX, cursorY, 95, 16405);
            }
            break;
        }
    }

    /**
     * Every key first clears both directions, so only one direction is ever held, and velocity is
     * left to fade through friction. Direction keys return false, leaving the key unconsumed. Keys
     * 6 and 7 confirm and key 8 cancels, each acting according to HG's mode.
     */
    public static boolean handleKey(int key)
    {
        directionX = 0;
        directionY = 0;
        switch(key)
        {
        case 2:
            directionY = -1;
            cursorActive = true;
            return false;

        case 3:
            directionX = -1;
            cursorActive = true;
            return false;

        case 4:
            directionX = 1;
            cursorActive = true;
            return false;

        case 5:
            directionY = 1;
            cursorActive = true;
            return false;

        case 6:
        case 7:
            // Motion is stopped and the selection refreshed immediately, so the confirm acts on
            // what is under the cursor now rather than on a stale hover.
            resetMotion();
            refreshSelection();
            switch(HG.getMode())
            {
            case 4:
            {
                // Confirms only on a spot placeAt accepts. If the stock covers the cost for this
                // type and level, the cost is consumed and the building occupies its tiles. A
                // type-1 building is followed by a fresh copy on the same spot, so placement
                // continues; any other type returns to mode 1. Without enough stock, menu screen
                // 125 opens instead.
                if(placing != null && placing.placeAt(GameState.getHome(), placing.getGridX(), placing.getGridY()))
                {
                    Building building;
                    int cost[];
                    if(EconomyManager.hasStock(cost = TutorialScript.getScaledItems((building = (Building)placing).type, building.level)))
                    {
                        EconomyManager.consumeAll(cost);
                        placing.occupy();
                        Building next = null;
                        if(placing instanceof Building)
                        {
                            switch(building.type)
                            {
                            case 1:
                                (next = Building.create(building.map, building.type, building.level, building.owner)).placeAt(GameState.getHome(), placing.getGridX(), placing.getGridY());
                                break;
                            }
                        }
                        if(next == null)
                            HG.setMode(1);
                        placing = next;
                        break;
                    }
                    MenuScreen.openById(125);
                }
                break;
            }

            case 5:
            {
                // Accepted only on a walkable tile, and only when the last segment, if any, has a
                // route. The first confirm adds a one-tile path that updateMotion then stretches.
                // Any later confirm applies every path to the map, plays sound 23 and returns to
                // mode 1.
                if(GameState.getHome().isWalkable(cursorTileX, cursorTileY) && (paths.size() <= 0 || ((Path)paths.lastElement()).hasPath()))
                {
                    if(paths.size() > 0)
                    {
                        for(int i = 0; i < paths.size(); i++)
                        {
                            GameState.getHome().applyPath((Path)paths.elementAt(i));
                        }

                        EconomyManager.scheduleSound(HG.elapsed, 23);
                        paths = null;
                        GameState.getHome().markDirty(true, false);
                        HG.setMode(1);
                        break;
                    }
                    paths.addElement(Path.straightPath(cursorTileX, cursorTileY, cursorTileX, cursorTileY));
                }
                break;
            }

            case 6:
            {
                // The first confirm pins one corner and the second clears the area between the pin
                // and the cursor. The pin is not reset here, so clearPin(6) has to run before the
                // next area clear.
                if(pinX == -1)
                {
                    pinX = cursorTileX;
                    pinY = cursorTileY;
                    break;
                }
                GameState.getHome().clearArea(cursorTileX, cursorTileY, pinX, pinY);
                EconomyManager.scheduleSound(HG.elapsed, 24);
                HG.setMode(1);
                resetText();
                break;
            }

            default:
                // Outside modes 4, 5 and 6 only key 6 opens a menu; key 7 returns false.
                if(key != 6)
                    return false;
                if(selectedBuilding != null)
                {
                    Building building;
                    // posX goes into the high 16 bits and posY into the low 16 bits. For example,
                    // posX 12 and posY 7 give 786439, which drawMenuWithCursor unpacks with >> 16
                    // and & 0xffff.
                    int position = (building = selectedBuilding).posX << 16 | building.posY;
                    switch(building.owner)
                    {
                    case 0:
                    {
                        // pushMenu runs before setMenu because pushMenu either stacks the current
                        // menu or, with none open, enters mode 3; setMenu then replaces menu.
                        pushMenu(1);
                        boolean isHall = building.type == 0;
                        boolean isMarket = building.type == 3;
                        boolean isStore = building.type == 4;
                        boolean operational = building.active;
                        boolean notHall = !isHall;
                        boolean canUpgrade = TutorialScript.getMaxLevel(building.type) > building.level && TutorialScript.isLongFlagSet(54) && building.type != 1;
                        boolean canResearch = TutorialScript.canUnlock(building.type, building.level);
                        boolean hasReward = TutorialScript.getRewardLevel(building.type, building.level) != -1;
                        boolean canClaim = hasReward && !building.paused;
                        boolean claimed = hasReward && building.paused;
                        boolean canTrade = isMarket && operational && building.map.countEffectsOfType((byte)0) > 0;
                        boolean canBuy = canTrade && TutorialScript.isLongFlagSet(53);
                        boolean canSell = canTrade && TutorialScript.isLongFlagSet(52);
                        boolean hasStorage;
                        if(TutorialScript.isLongFlagSet(51))
                            hasStorage = building.getStat(15) > 0;
                        else
                            hasStorage = false;
                        boolean canUnload = hasStorage && isStore && building.amount(0) > 0;
                        // The four arrays are the up, right, down and left arms, in the order
                        // currentMenuEntry reads them. The last constructor argument is each
                        // entry's enabled state, and setMenu strips the entries where it is false.
                        setMenu((new ContextMenuItem[][] {
                            new ContextMenuItem[] {
                                new ContextMenuItem(1, 117, 0, 5, position, notHall), new ContextMenuItem(69, 117, 51, 12, 0, isHall && TutorialScript.isLongFlagSet(55)), new ContextMenuItem(70, 119, 51, 12297, 0, isHall && TutorialScript.isLongFlagSet(56))
                            }, new ContextMenuItem[] {
                                new ContextMenuItem(5, 117, 49, 12299, position, hasStorage), new ContextMenuItem(7, 117, 48, 15, position, hasStorage && canUnload)
                            }, new ContextMenuItem[] {
                                new ContextMenuItem(0, 117, 19, 3, building.type, canResearch), new ContextMenuItem(67, 117, 18, 11, 0, isHall && TutorialScript.isLongFlagSet(58)), new ContextMenuItem(68, 117, 52, 12295, 0, isHall && TutorialScript.isLongFlagSet(57))
                            }, new ContextMenuItem[] {
                                new ContextMenuItem(8, 117, 35, 6, position, canUpgrade), new ContextMenuItem(3, 117, 32, 7, position, canClaim), new ContextMenuItem(2, 117, 20, 8, position, claimed), new ContextMenuItem(4, 117, 33, 9, 0, canBuy), new ContextMenuItem(9, 117, 34, 9, 1, canSell)
                            }
                        }));
                        refreshMenuCursor();
                        break;
                    }

                    // Owner-2 buildings get only the load entry on the right arm, and only when
                    // tutorial flag 51 is set, the building has storage and the map has at least
                    // one owner-0 unit.
                    case 2:
                        if(TutorialScript.isLongFlagSet(51) && building.getStat(15) > 0 && building.map.countOwned(0) > 0)
                        {
                            pushMenu(1);
                            setMenu((new ContextMenuItem[][] {
                                new ContextMenuItem[0], {
                                    new ContextMenuItem(5, 117, 49, 12299, position, true)
                                }, new ContextMenuItem[0], new ContextMenuItem[0]
                            }));
                            refreshMenuCursor();
                        }
                        break;
                    }
                    break;
                }
                if(selectedUnit != null)
                {
                    Unit unit;
                    int position = (unit = selectedUnit).posX << 16 | unit.posY;
                    switch(unit.owner)
                    {
                    case 0:
                    {
                        pushMenu(1);
                        boolean hasCapacity = unit.getCapacity() > 0;
                        boolean canUnload = hasCapacity && unit.amount(0) > 0;
                        Vector destinations = new Vector();
                        Vector overflow = new Vector();
                        // An idle unit with no economy lists other complete regions as
                        // destinations. Kind 0 units need era 1, kind 1 units need any other era,
                        // and a region qualifies when its era is nonzero or its home belongs to
                        // owner 0.
                        if(unit.isIdle() && unit.economy == null)
                        {
                            for(int i = 0; i < GameState.regionCount(); i++)
                            {
                                TileMap region;
                                if((region = GameState.getRegion(i)) == GameState.getHome() || !region.complete)
                                    continue;
                                switch(unit.kind)
                                {
                                case 0:
                                    if(region.era != 1)
                                        continue;
                                    break;

                                case 1:
                                    if(region.era == 1)
                                        continue;
                                    break;
                                }
                                // The first three destinations go on the left arm and the rest
                                // follow the two cargo entries on the right arm. For example, five
                                // regions give three on the left and two more on the right.
                                if(region.era != 0 || region.home != null && region.home.owner == 0)
                                    if(destinations.size() > 2)
                                        overflow.addElement(new ContextMenuItem(region.levelName, i));
                                    else
                                        destinations.addElement(new ContextMenuItem(region.levelName, i));
                            }

                        }
                        ContextMenuItem destinationItems[] = new ContextMenuItem[destinations.size()];
                        ContextMenuItem cargoItems[] = new ContextMenuItem[overflow.size() + 2];
                        cargoItems[0] = new ContextMenuItem(5, 117, 49, 12299, position, hasCapacity);
                        cargoItems[1] = new ContextMenuItem(7, 117, 48, 15, position, canUnload);
                        int count = destinations.size();
                        while(--count >= 0) 
                            destinationItems[count] = (ContextMenuItem)destinations.elementAt(count);
                        for(int i = 0; i < overflow.size(); i++)
                            cargoItems[i + 2] = (ContextMenuItem)overflow.elementAt(i);

                        setMenu((new ContextMenuItem[][] {
                            new ContextMenuItem[] {
                                new ContextMenuItem(6, 117, 50, 10, position, true)
                            }, cargoItems, new ContextMenuItem[] {
                                new ContextMenuItem(68, 117, 52, 12295, 0, TutorialScript.isLongFlagSet(57))
                            }, destinationItems
                        }));
                        refreshMenuCursor();
                        break;
                    }

                    case 2:
                        if(TutorialScript.isLongFlagSet(51) && unit.getCapacity() > 0 && unit.map.countOwned(0) > 0)
                        {
                            pushMenu(1);
                            setMenu((new ContextMenuItem[][] {
                                new ContextMenuItem[0], {
                                    new ContextMenuItem(5, 117, 49, 12299, position, true)
                                }, new ContextMenuItem[0], new ContextMenuItem[0]
                            }));
                            refreshMenuCursor();
                        }
                        break;
                    }
                    break;
                }
                // With nothing selected, key 6 opens the general menu. A selection with an owner
                // other than 0 or 2 opens nothing but still consumes the key.
                openMenu(0);
                break;
            }
            return true;

        // Key 8 leaves the placement, road and area modes and drops the object being placed. In
        // any other mode it is left unconsumed.
        case 8:
            switch(HG.getMode())
            {
            case 4:
            case 5:
            case 6:
                HG.setMode(1);
                placing = null;
                return true;

            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Releasing any direction key stops the cursor at once through resetMotion, so release never
     * glides. The key is never consumed.
     */
    public static boolean handleKeyRelease(int key)
    {
        switch(key)
        {
        case 2:
        case 3:
        case 4:
        case 5:
            resetMotion();
            break;
        }
        return false;
    }

    /**
     * Kind 0 is the main menu; its arms are filtered by tutorial flags and unlocked ranges. Kinds
     * 2, 3 and 4 are fixed lists of building entries built by menuEntry.
     */
    public static void openMenu(int kind)
    {
        pushMenu(kind);
        switch(kind)
        {
        default:
        {
            // Two entries on the right arm appear only on maps whose era is 0.
            boolean isHome = GameState.getHome().era == 0;
            setMenu((new ContextMenuItem[][] {
                new ContextMenuItem[] {
                    new ContextMenuItem(69, 117, 51, 12, 0, TutorialScript.isLongFlagSet(55)), new ContextMenuItem(70, 119, 51, 12297, 0, TutorialScript.isLongFlagSet(56))
                }, new ContextMenuItem[] {
                    menuEntry(1), new ContextMenuItem(66, 117, 2, 4, 0, TutorialScript.isLongFlagSet(60) && isHome), new ContextMenuItem(1, 117, 0, 12294, 0, TutorialScript.isLongFlagSet(59) && isHome)
                }, new ContextMenuItem[] {
                    new ContextMenuItem(67, 117, 18, 11, 0, TutorialScript.isLongFlagSet(58)), new ContextMenuItem(68, 117, 52, 12295, 0, TutorialScript.isLongFlagSet(57))
                }, new ContextMenuItem[] {
                    new ContextMenuItem(64, 117, 4, 1, 4, TutorialScript.hasAnyUnlocked(0x1fe0L)), new ContextMenuItem(63, 117, 17, 1, 2, TutorialScript.hasAnyUnlocked(122880L)), new ContextMenuItem(65, 117, 3, 1, 3, TutorialScript.hasAnyUnlocked(917532L))
                }
            }));
            break;
        }

        case 3:
            setMenu((new ContextMenuItem[][] {
                new ContextMenuItem[] {
                    menuEntry(2)
                }, {
                    menuEntry(17), menuEntry(18), menuEntry(19)
                }, new ContextMenuItem[] {
                    menuEntry(3)
                }, new ContextMenuItem[] {
                    menuEntry(4)
                }
            }));
            break;

        case 4:
            setMenu((new ContextMenuItem[][] {
                new ContextMenuItem[] {
                    menuEntry(8)
                }, {
                    menuEntry(5), menuEntry(6), menuEntry(7)
                }, new ContextMenuItem[] {
                    menuEntry(9)
                }, new ContextMenuItem[] {
                    menuEntry(10), menuEntry(11), menuEntry(12)
                }
            }));
            break;

        case 2:
            setMenu((new ContextMenuItem[][] {
                new ContextMenuItem[] {
                    menuEntry(13)
                }, new ContextMenuItem[] {
                    menuEntry(14)
                }, new ContextMenuItem[] {
                    menuEntry(15)
                }, new ContextMenuItem[] {
                    menuEntry(16)
                }
            }));
            break;
        }
        refreshMenuCursor();
    }

    /**
     * Builds an entry for a building type with action 3 and the type as its parameter, so
     * drawMenuWithCursor shows that type's cost row when the entry is under the cursor. Type 1
     * uses icon 28. The entry is enabled only if the type can be unlocked and the home map has the
     * flag for its reward level.
     */
    private static ContextMenuItem menuEntry(int type)
    {
        return new ContextMenuItem(type == 1 ? 28 : TutorialScript.getAttribute(type, 0, 0), 119, TutorialScript.getAttribute(type, 0, 2), 3, type, TutorialScript.canUnlock(type, 0) && GameState.getHome().hasFlag(TutorialScript.getRewardLevel(type, 0)));
    }

    /**
     * Works on the array it is given. Each arm keeps only its enabled entries, in their original
     * order; an arm that is fully enabled is kept as is. An arm left empty has length 0, which
     * stops menu navigation from entering it.
     */
    private static void setMenu(ContextMenuItem items[][])
    {
        // drop the disabled entries of every direction
        int direction = items.length;
        do
        {
            if(--direction < 0)
                break;
            ContextMenuItem row[] = items[direction];
            int enabledCount = 0;
            int i = row.length;
            while(--i >= 0) 
                if(row[i].enabled)
                    enabledCount++;
            if(enabledCount != row.length)
            {
                ContextMenuItem enabledItems[] = new ContextMenuItem[enabledCount];
                int next = 0;
                for(int j = 0; j < row.length; j++)
                    if(row[j].enabled)
                        enabledItems[next++] = row[j];

                items[direction] = enabledItems;
            }
        } while(true);
        menu = items;
    }

    /**
     * Puts the cursor at the centre and creates the centre entry on first use. An open menu is
     * pushed so popMenu can return to it; with no menu open this is the first level, so mode 3
     * starts and sound 25 plays. If a closed menu was left in menu, it is stacked as a parent
     * instead, so resetMenus has to clear it first.
     */
    private static void pushMenu(int kind)
    {
        menuKind = kind;
        if(centerItem == null)
            centerItem = new ContextMenuItem();
        menuRow = 0;
        menuColumn = 0;
        if(menu != null)
        {
            if(menuStack == null)
                menuStack = new Stack();
            menuStack.push(menu);
        } else
        {
            HG.setMode(3);
            EconomyManager.scheduleSound(HG.elapsed, 25);
        }
        textAnchor = 32;
    }

    /**
     * With no parent left this only returns to mode 1 and leaves menu set. Otherwise the parent
     * comes back with the cursor at its centre.
     */
    public static void popMenu()
    {
        if(menuStack == null || menuStack.size() == 0)
        {
            HG.setMode(1);
            return;
        }
        menu = (ContextMenuItem[][])menuStack.pop();
        menuRow = 0;
        menuColumn = 0;
    }

    public static void resetMenus()
    {
        menuStack = null;
        menu = null;
        marketItems = null;
        resetText();
    }

    /**
     * Updates the text band for the current mode. Mode 3 shows the entry's label and mode 9 the
     * resource name. Mode 10 shows one of three texts depending on whether the slider is above,
     * below or equal to the current stock.
     */
    private static void refreshMenuCursor()
    {
        switch(HG.getMode())
        {
        case 3:
            setText(currentMenuEntry().label);
            break;

        case 9:
        {
            int index = menuColumn + menuRow * 3;
            setText(EconomyManager.resourceName(marketItems.get(index)));
            break;
        }

        case 10:
        {
            int index = menuColumn + menuRow * 3;
            int stock = EconomyManager.stockOfType(marketItems.get(index));
            if(sliderValue > stock)
                setText(GameUtil.getText(274));
            else
            if(sliderValue < stock)
                setText(GameUtil.getText(276));
            else
                setText(GameUtil.getText(275));
            break;
        }
        }
    }

    /**
     * At (0,0) the cursor is on the centre entry. Otherwise only one of row and column is nonzero,
     * because each move resets the other. For example, menuRow -2 reads menu[0][1] on the up arm
     * and menuColumn 3 reads menu[1][2] on the right arm.
     */
    private static ContextMenuItem currentMenuEntry()
    {
        ContextMenuItem item = null;
        if(menuColumn == 0 && menuRow == 0)
            item = centerItem;
        else
        if(menuRow < 0)
            item = menu[0][-menuRow - 1];
        else
        if(menuColumn > 0)
            item = menu[1][menuColumn - 1];
        else
        if(menuRow > 0)
            item = menu[2][menuRow - 1];
        else
        if(menuColumn < 0)
            item = menu[3][-menuColumn - 1];
        return item;
    }

    public static boolean handleMenuInput(int key, boolean held)
    {
        switch(HG.getMode())
        {
        case 3:
            switch(key)
            {
            case 2:
                // Moving up either steps back toward the centre from the down arm or goes further
                // up the up arm, until its length is reached. With an up arm of 2, for example,
                // the row goes 0, -1, -2 and then stays at -2.
                if(menuRow > 0 || menu[0] != null && menuRow > -menu[0].length)
                {
                    menuColumn = 0;
                    menuRow--;
                    refreshMenuCursor();
                }
                return true;

            case 3:
                if(menuColumn > 0 || menu[3] != null && menuColumn > -menu[3].length)
                {
                    menuRow = 0;
                    menuColumn--;
                    refreshMenuCursor();
                }
                return true;

            case 4:
                if(menuColumn < 0 || menu[1] != null && menuColumn < menu[1].length)
                {
                    menuRow = 0;
                    menuColumn++;
                    refreshMenuCursor();
                }
                return true;

            case 5:
                if(menuRow < 0 || menu[2] != null && menuRow < menu[2].length)
                {
                    menuColumn = 0;
                    menuRow++;
                    refreshMenuCursor();
                }
                return true;

            case 6:
            case 7:
                currentMenuEntry().activate();
                GameUtil.playSound(25);
                return true;

            case 19:
                HG.setMode(1);
                return true;
            }
            break;

        case 9:
        {
            // rows is the ceiling of size / 3. Right and down move only onto cells that exist.
            // With 7 items, for example, down from row 1 column 0 reaches index 6, but down from
            // row 1 column 1 would reach 7 and is refused.
            int rows = (marketItems.size + 3 - 1) / 3;
            switch(key)
            {
            case 2:
                if(menuRow > 0)
                {
                    menuRow--;
                    refreshMenuCursor();
                }
                return true;

            case 3:
                if(menuColumn > 0)
                {
                    menuColumn--;
                    refreshMenuCursor();
                }
                return true;

            case 4:
                if(menuColumn < 2 && menuColumn + 1 + menuRow * 3 < marketItems.size)
                {
                    menuColumn++;
                    refreshMenuCursor();
                }
                return true;

            case 5:
                if(menuRow < rows - 1 && menuColumn + (menuRow + 1) * 3 < marketItems.size)
                {
                    menuRow++;
                    refreshMenuCursor();
                }
                return true;

            case 6:
            case 7:
            {
                // The trade slider opens at the current stock, so confirming without moving trades
                // nothing.
                HG.setMode(10);
                int index = menuColumn + menuRow * 3;
                int item = marketItems.get(index);
                sliderValue = EconomyManager.stockOfType(item);
                return true;
            }
            }
            break;
        }

        case 10:
        {
            int index = menuColumn + menuRow * 3;
            int item;
            int unit = EconomyManager.unitFactor(item = marketItems.get(index));
            switch(key)
            {
            case 3:
                // Steps down to the next lower multiple of the unit, with a floor of 0. With unit
                // 10, for example, 25 becomes 10, and 0 would give -10, which is clamped back to
                // 0.
                sliderValue = (sliderValue - unit) / unit * unit;
                if(sliderValue < 0)
                    sliderValue = 0;
                refreshMenuCursor();
                break;

            case 4:
            {
                int stock = EconomyManager.stockOfType(item);
                int buyPrice = EconomyManager.tableValue(item, 3);
                // The ceiling is the stock plus what the coins can buy, at most stockCap. For
                // example, stock 20, 300 coins, unit 10 and price 50 give 20 + 3000 / 50 = 80.
                int max = Math.min(EconomyManager.stockCap, (stock + EconomyManager.stockOfType(0) * unit / buyPrice) * unit / unit);
                sliderValue = (sliderValue + unit) / unit * unit;
                if(sliderValue > max)
                    sliderValue = max;
                refreshMenuCursor();
                break;
            }

            case 6:
            case 7:
            {
                int stock = EconomyManager.stockOfType(item);
                // change is the target minus the stock; buying uses price column 3 and selling
                // column 4. cost is negative when buying. For example, buying 30 at price 50 with
                // unit 10 gives cost -150, so 150 coins are removed. Item and amount are passed
                // combined with | in one int.
                int change = sliderValue - stock;
                int cost = -change * EconomyManager.tableValue(item, change < 0 ? 4 : 3) / unit;
                if(change < 0)
                {
                    EconomyManager.removeFromStock(item | -change);
                    EconomyManager.addToStock(0 | cost);
                } else
                {
                    EconomyManager.addToStock(item | change);
                    EconomyManager.removeFromStock(0 | -cost);
                }
                // menuRow and menuColumn are restored after setMode(9), so the grid cursor stays
                // on the item just traded.
                int row = menuRow;
                int column = menuColumn;
                HG.setMode(9);
                menuRow = row;
                menuColumn = column;
                refreshMenuCursor();
                return true;
            }

            case 8:
            {
                int row = menuRow;
                int column = menuColumn;
                HG.setMode(9);
                menuRow = row;
                menuColumn = column;
                refreshMenuCursor();
                return true;
            }
            }
            break;
        }

        case 11:
        {
            // The selected node's slider runs from its reserved amount up to the lesser of its
            // capacity and reserved plus available units. Nodes with an economy, or owned by 2,
            // ignore capacity.
            Node node;
            int reserved = (node = selectedNode()).map.countEffectsFor(node, 0);
            int available = node.map.countOwned(0);
            int max = Math.min(node.getCapacity(), reserved + available);
            if(node.economy != null || node.owner == 2)
                max = available + reserved;
            switch(key)
            {
            case 3:
                // Held repeats are ignored, so each press moves the value by exactly one.
                if(!held && --sliderValue < reserved)
                    sliderValue = reserved;
                break;

            case 4:
                if(!held && ++sliderValue > max)
                    sliderValue = max;
                break;

            case 6:
            case 7:
            {
                int stored;
                // Compares the slider with stored plus reserved and gives or takes the difference.
                // For example, with 3 stored and 2 reserved, a slider of 8 gives 3, and a slider
                // of 4 takes 1.
                if((stored = node.amount(0)) + reserved > sliderValue)
                    node.take(stored + reserved - sliderValue, 0);
                else
                if(stored + reserved < sliderValue)
                    node.give(sliderValue - stored - reserved, 0);
                HG.setMode(1);
                return true;
            }

            case 8:
                HG.setMode(1);
                return true;
            }
            break;
        }
        }
        return false;
    }

    public static void drawMenu(Graphics g)
    {
        drawMenuWithCursor(g, 0, 1);
    }

    /**
     * step out of steps sets how far the arms are extended: step 0 draws them fully open and step
     * == steps collapses them onto the centre. The area above the menu shows the current entry's
     * cost or reward; for building and unit menus (kind 1) drawInfo draws the panel together with
     * its own text.
     */
    public static void drawMenuWithCursor(Graphics g, int step, int steps)
    {
        boolean showText = true;
        ContextMenuItem entry;
        switch((entry = currentMenuEntry()).action)
        {
        case 3:
            drawItemRow(g, TutorialScript.getRewardSummary(entry.param, 0), TutorialScript.getAttribute(entry.param, 0, 7));
            break;

        case 6:
        {
            int position = entry.param;
            // Unpacks the position handleKey packed: high 16 bits are the x tile and low 16 bits
            // the y tile.
            Building building = GameState.getHome().getStructureAt(position >> 16 & 0xffff, position & 0xffff);
            drawItemRow(g, TutorialScript.getScaledItems(building.type, building.level + 1), 0);
            drawItemRow(g, TutorialScript.getScaledItems(building.type, building.level + 1), TutorialScript.getAttribute(building.type, building.level + 1, 7) - TutorialScript.getAttribute(building.type, building.level, 7));
            break;
        }

        case 9:
        {
            drawItemRow(g, TutorialScript.rewardTable[entry.param], 0);
            break;
        }

        default:
            switch(menuKind)
            {
            case 1:
                drawInfo(g);
                showText = false;
                break;
            }
            break;
        }
        if(showText)
            drawTextBox(g);
        int itemWidth = GameUtil.spriteWidth(117);
        int itemHeight = GameUtil.spriteHeight(117);
        int centerX = GameUtil.screenWidth / 2;
        int centerY = (GameUtil.screenHeight - (itemHeight << 1) - GameUtil.spriteHeight(9)) / 2;
        int gapX = GameUtil.spriteWidth(123) - itemWidth;
        int gapY = GameUtil.spriteHeight(123) - itemHeight;
        // Every cell background is drawn before any entry icon, so a neighbour's background can't
        // cover an icon.
        for(int direction = 4; --direction >= 0;)
        {
            int x = centerX;
            int y = centerY;
            ContextMenuItem items[];
            if((items = menu[direction]) != null)
            {
                for(int i = 0; i < items.length; i++)
                {
                    // x and y accumulate, so entry i sits i + 1 cells from the centre. For
                    // example, with steps 4 and step 2 every cell is at half spacing.
                    x += ((itemWidth + gapX) * GameState.deltaX(direction) * (steps - step)) / steps;
                    y += ((itemHeight + gapY) * GameState.deltaY(direction) * (steps - step)) / steps;
                    GameUtil.drawSprite(g, x, y, 123);
                }

            }
        }

        GameUtil.drawSprite(g, centerX, centerY, 123);
        int direction = 4;
        while(--direction >= 0) 
        {
            int x = centerX;
            int y = centerY;
            ContextMenuItem items[];
            if((items = menu[direction]) != null)
            {
                for(int i = 0; i < items.length; i++)
                {
                    ContextMenuItem item = items[i];
                    x += ((itemWidth + gapX) * GameState.deltaX(direction) * (steps - step)) / steps;
                    y += ((itemHeight + gapY) * GameState.deltaY(direction) * (steps - step)) / steps;
                    item.draw(g, x, y);
                }

            }
        }
        centerItem.draw(g, centerX, centerY);
        // The cursor is drawn at the cell menuColumn and menuRow point to, on the same grid
        // spacing as the entries.
        GameUtil.drawSprite(g, centerX + (itemWidth + gapX) * menuColumn, centerY + (itemHeight + gapY) * menuRow, 95, 16405);
        drawSoftKey(g, 121, 1);
        drawCorner(g, 2);
    }

    /**
     * Loads the palette list the market grid and sliders index with column + row * 3, and puts the
     * cursor on the first cell.
     */
    public static void startMenu()
    {
        marketItems = TutorialScript.getPaletteList();
        menuColumn = 0;
        menuRow = 0;
        refreshMenuCursor();
    }

    public static void drawPanelGrid(Graphics g)
    {
        // Lays out three columns of icon-plus-gauge cells. Sprite 170 is drawn only when the
        // screen is not wider than it is tall.
        int rows = (marketItems.size + 3 - 1) / 3;
        int iconWidth = GameUtil.spriteWidth(114);
        int iconHeight = GameUtil.spriteHeight(114);
        int gaugeWidth = GameUtil.spriteWidth(173);
        int cellWidth = gaugeWidth + 6 + iconWidth;
        int gap = iconWidth / 2;
        int rowGap = gap;
        int gridWidth = (cellWidth + gap) * 3 - gap;
        int gridHeight = (iconHeight + gap) * rows - rowGap;
        int y = (GameUtil.screenHeight - gridHeight) / 2;
        MenuScreen.drawBackground(g, false);
        if(GameUtil.screenWidth <= GameUtil.screenHeight)
            GameUtil.drawSprite(g, GameUtil.screenWidth / 2, 0, 170);
        GameUtil.drawPanel(g, (GameUtil.screenWidth - gridWidth) / 2, y, gridWidth, gridHeight, 7, 60, GameUtil.getColor(12));
        for(int row = 0; row < rows; row++)
        {
            int x = (GameUtil.screenWidth - gridWidth) / 2;
            for(int column = 0; column < 3; column++)
            {
                int index;
                if((index = column + row * 3) >= marketItems.size)
                    continue;
                int item = marketItems.get(index);
                int icon = EconomyManager.iconFrame(item);
                int stock = EconomyManager.stockOfType(item);
                int gaugeX = x + iconWidth + 6;
                // The gauge fill is 30 px tall at stockCap and grows upward from y + 31. For
                // example, stock 50 of 100 gives a 15 px fill starting at y + 16.
                int level = stock * 30 / EconomyManager.stockCap;
                GameUtil.drawSprite(g, x, y, 114, icon);
                GameUtil.drawSprite(g, gaugeX, y, 173);
                if(stock > 0)
                {
                    g.setColor(65280);
                    g.fillRect(gaugeX + 1, y + 31 - level, 4, level);
                }
                if(column == menuColumn && row == menuRow)
                {
                    GameUtil.drawFrameAnchored(g, x + iconWidth / 2, y + iconHeight / 2, 171, 0, 3);
                    GameUtil.drawFrameAnchored(g, gaugeX + gaugeWidth / 2, y + iconHeight / 2, 172, 0, 3);
                }
                x += cellWidth + gap;
            }

            y += iconHeight + rowGap;
        }

        drawHeader(g);
        drawTextBox(g);
        drawSoftKey(g, 121, 1);
        drawCorner(g, 2);
    }

    public static void drawSlider(Graphics g)
    {
        int index = menuColumn + menuRow * 3;
        int item = marketItems.get(index);
        int stock = EconomyManager.stockOfType(item);
        int unit = EconomyManager.unitFactor(item);
        // The displayed amount and cost are in whole units: the change is divided by the unit
        // before the price is applied, and the cost is negative when buying.
        int change = (sliderValue - stock) / unit;
        int sellPrice = EconomyManager.tableValue(item, 4);
        int buyPrice = EconomyManager.tableValue(item, 3);
        int cost = -change * (change < 0 ? sellPrice : buyPrice);
        int cap = EconomyManager.stockCap;
        int max = Math.min(cap, (stock + EconomyManager.stockOfType(0) * unit / buyPrice) * unit / unit);
        int arrowWidth = GameUtil.spriteWidth(120);
        int borderWidth = GameUtil.spriteWidth(7);
        int labelHeight = GameUtil.spriteHeight(116);
        int iconHeight = GameUtil.spriteHeight(114);
        int barWidth = GameUtil.screenWidth - arrowWidth * 3 - (borderWidth << 1) - 20;
        int barHeight = GameUtil.spriteHeight(16);
        int barX = (GameUtil.screenWidth - barWidth) / 2;
        int panelHeight = barHeight + iconHeight + (labelHeight << 1) + 30;
        int top = (GameUtil.screenHeight - panelHeight) / 2;
        MenuScreen.drawBackground(g, false);
        GameUtil.drawPanel(g, borderWidth + 10, (GameUtil.screenHeight - panelHeight) / 2, GameUtil.screenWidth - 20 - (borderWidth << 1), panelHeight, 7, 60, GameUtil.getColor(12));
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2, top, 114, EconomyManager.iconFrame(item), 17);
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2, top, 171, 0, 17);
        int amountY = top + (iconHeight + 10);
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2, amountY + labelHeight / 2, 116, 0, 3);
        GameUtil.drawNumber(g, GameUtil.screenWidth / 2, amountY + labelHeight / 2, sliderValue / unit, 3, 96);
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2 + 33, amountY + labelHeight / 2, 174, 0, 3);
        int barTop = amountY + (labelHeight + 10);
        int barY = barTop + barHeight / 2;
        GameUtil.drawTiled(g, barX, barY, barWidth, 16);
        g.setColor(32768);
        // The dark fill shows the highest amount reachable and the bright fill the current stock,
        // both scaled to stockCap; the knob marks the slider value.
        g.fillRect(barX + 3, barY + 3 - barHeight / 2, (barWidth - 6) * max / cap, barHeight - 6);
        g.setColor(65280);
        g.fillRect(barX + 3, barY + 3 - barHeight / 2, (barWidth - 6) * stock / cap, barHeight - 6);
        GameUtil.drawSprite(g, barX + 3 + (barWidth - 6) * sliderValue / cap, barY, 15);
        GameUtil.drawSprite(g, barX - arrowWidth * 3 / 4, barY, 120, 0);
        GameUtil.drawSprite(g, barX + barWidth + arrowWidth * 3 / 4, barY, 120, 1);
        int costY = barTop + (barHeight + 10);
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2, costY + labelHeight / 2, 116, 0, 3);
        GameUtil.drawNumber(g, GameUtil.screenWidth / 2, costY + labelHeight / 2, cost, 3, 96);
        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2 + 33, costY + labelHeight / 2, 175, 0, 3);
        drawHeader(g);
        drawTextBox(g);
        drawSoftKey(g, 121, 1);
        drawCorner(g, 0);
    }

    /**
     * Prefers the selected building over the unit. Returns null when neither is selected.
     */
    private static Node selectedNode()
    {
        Building nodeBuilding = selectedBuilding;
        Unit nodeUnit = selectedUnit;
        if(nodeBuilding != null)
            return nodeBuilding;
        else
            return nodeUnit;
    }

    /**
     * Starts the capacity slider at stored plus reserved, the same sum the confirm in
     * handleMenuInput compares against, so confirming without moving changes nothing.
     */
    public static void adjustSlider()
    {
        Node node = selectedNode();
        int value = node.amount(0);
        value += node.map.countEffectsFor(node, 0);
        sliderValue = value;
    }

    public static void drawCapacityBar(Graphics g)
    {
        Node node = selectedNode();
        int arrowWidth = GameUtil.spriteWidth(120);
        int iconSize = GameUtil.spriteWidth(120);
        int labelHeight = GameUtil.spriteHeight(116);
        int knobHeight = GameUtil.spriteHeight(15);
        int panelHeight = knobHeight + labelHeight + iconSize;
        int barWidth = GameUtil.screenWidth / 3;
        barWidth = Math.max(barWidth, 50);
        int barHeight = GameUtil.spriteHeight(16);
        int barX = (GameUtil.screenWidth - barWidth) / 2;
        int top = (GameUtil.screenHeight - panelHeight) / 2;
        int stored = node.amount(0);
        int capacity = node.getCapacity();
        int available = node.map.countOwned(0);
        int reserved = node.map.countEffectsFor(node, 0);
        // Matches the input handler: for nodes with an economy, or owned by 2, the bar's full
        // width is available plus reserved rather than the node's capacity.
        if(node.economy != null || node.owner == 2)
            capacity = available + reserved;
        GameUtil.drawPanel(g, barX - arrowWidth, top, barWidth + 2 * arrowWidth, panelHeight, 7, 60, GameUtil.getColor(12));
        GameUtil.drawFrameAnchored(g, barX + barWidth / 2, top + iconSize / 2 - 2 + GameUtil.spriteInfo(15, 6), 114, 4, 3);
        int barY = top + (iconSize + knobHeight / 2);
        GameUtil.drawTiled(g, barX, barY, barWidth, 16);
        g.setColor(32768);
        // Three layers are drawn over each other: dark green up to the reachable amount, mid green
        // for stored plus reserved, and bright green for stored alone.
        g.fillRect(barX + 3, barY + (3 - barHeight / 2), (barWidth - 2 * 3) * Math.min(reserved + available, capacity) / capacity, barHeight - 2 * 3);
        g.setColor(53248);
        // The reserved layer blinks, showing only while bit 8 of GameState.progress is clear.
        if(reserved != 0 && (GameState.progress >> 8 & 1) == 0)
            g.fillRect(barX + 3, barY + (3 - barHeight / 2), (barWidth - 2 * 3) * (stored + reserved) / capacity, barHeight - 2 * 3);
        g.setColor(65280);
        g.fillRect(barX + 3, barY + (3 - barHeight / 2), (barWidth - 2 * 3) * stored / capacity, barHeight - 2 * 3);
        GameUtil.drawSprite(g, barX + 3 + ((barWidth - 2 * 3) * sliderValue) / capacity, barY, 15);
        GameUtil.drawSprite(g, barX - (3 * arrowWidth) / 4, barY, 120, 0);
        GameUtil.drawSprite(g, barX + barWidth + (3 * arrowWidth) / 4, barY, 120, 1);
        int labelY = barY + knobHeight;
        GameUtil.drawSprite(g, barX + barWidth / 2, labelY, 116);
        GameUtil.drawNumber(g, barX + barWidth / 2, labelY, sliderValue, 3, 96);
        drawSoftKey(g, 121, 1);
        drawCorner(g, 0);
    }

    public static boolean hasDialogs()
    {
        return dialogQueue.size() != 0 || currentDialog != null;
    }

    /**
     * A dialog queued while none is showing starts at once; otherwise it waits in order behind the
     * current one.
     */
    public static void enqueueDialog(Canvas dialog)
    {
        dialogQueue.addElement(dialog);
        if(currentDialog == null)
            nextDialog();
    }

    /**
     * Closes the current dialog (popping its panel if needed, then finish, then the script's end
     * hook) before taking the head of the queue. The script's handleMessage sees the new dialog
     * before start runs. With nothing queued, currentDialog becomes null, which hasDialogs reads
     * as idle.
     */
    public static void nextDialog()
    {
        if(currentDialog != null)
        {
            if(currentDialog.needsPop())
                HG.popPanel();
            currentDialog.finish();
            TutorialScript.handleMessageEnd(currentDialog);
        }
        if(!dialogQueue.isEmpty())
        {
            TutorialScript.handleMessage(currentDialog = (Canvas)dialogQueue.firstElement());
            dialogQueue.removeElementAt(0);
            currentDialog.start();
            // the code of a won or lost level is set after it is queued: play its jingle when it shows
            switch(currentDialog.code)
            {
            case 0x80000000: 
                EconomyManager.resetTimers();
                GameUtil.setAudio(-1);
                GameUtil.playSound(29);
                break;

            case Integer.MAX_VALUE: 
                EconomyManager.resetTimers();
                GameUtil.setAudio(-1);
                GameUtil.playSound(28);
                break;
            }
        } else
        {
            currentDialog = null;
        }
    }

    public static void skipDialogs()
    {
        // Drops queued dialogs from the front while they are skippable, then closes the current
        // one and shows the first that can't be skipped.
        for(; !dialogQueue.isEmpty() && ((Canvas)dialogQueue.firstElement()).isSkippable(); dialogQueue.removeElementAt(0));
        nextDialog();
    }

    /**
     * A cursor in the lower half sends the text to the top anchor (16), and one in the upper half
     * sends it to the bottom (32); exactly at the middle the anchor is left as it was. With the
     * cursor inactive the position counts as 0, giving the bottom.
     */
    private static void updateTextPosition()
    {
        int y = 0;
        if(cursorActive)
            y = cursorY;
        if(y > GameUtil.screenHeight / 2)
        {
            textAnchor = 16;
            return;
        }
        if(y < GameUtil.screenHeight / 2)
            textAnchor = 32;
    }

    /**
     * Created by reset. Kept sorted by descending type, with at most one alert per type because
     * postAlert merges into an existing one.
     */
    private static Vector alerts;
    private static Alert activeAlert;
    /**
     * Counts down by 30 per updateAlerts from 4000, and its value / 200 also sets the blink phase.
     */
    private static int alertTimer;
    // corners of the area the view may scroll over
    private static int topX;
    private static int topY;
    private static int leftX;
    private static int leftY;
    private static int bottomX;
    private static int bottomY;
    private static int rightX;
    private static int rightY;
    /**
     * Edge lengths used to scale cross products into pixel distances.
     */
    private static double topLeftLength;
    private static double bottomLeftLength;
    private static double topRightLength;
    private static double bottomRightLength;
    /**
     * Set by initView from the screen size; each is at least 1.
     */
    private static int maxSpeed;
    private static int acceleration;
    private static int friction;
    /**
     * Set by clampToBounds and applied only to vertical acceleration and speed.
     */
    private static int speedFactor = 1;
    /**
     * Cursor position in screen pixels, limited to 0 to screenWidth - 2 horizontally and to above
     * the bottom bar vertically.
     */
    public static int cursorX;
    public static int cursorY;
    private static int velocityX;
    private static int velocityY;
    /**
     * Each is -1, 0 or 1. handleKey sets at most one of them to nonzero.
     */
    private static int directionX;
    private static int directionY;
    /**
     * Starts true, and handleKey sets it true again; nothing in this class sets it false.
     */
    private static boolean cursorActive = true;
    private static boolean selectionDirty;
    /**
     * Tile under the cursor, recomputed by updateMotion with the screen-to-tile formula.
     */
    public static int cursorTileX;
    public static int cursorTileY;
    /**
     * First corner of an area clear. The fields start at 0, so clearPin(6) must set them to -1
     * before mode 6 can treat them as unset.
     */
    public static int pinX;
    public static int pinY;
    private static TileInfo hoveredTile;
    private static MapObject hoveredObject;
    private static Building selectedBuilding;
    private static Unit selectedUnit;
    /**
     * The building being placed in mode 4, or the test object for road tiles in mode 5.
     */
    private static Action placing;
    /**
     * Road segments of the current road mode, with the last one following the cursor; set to null
     * when the roads are built.
     */
    private static Vector paths;
    private static int menuKind;
    private static ContextMenuItem centerItem;
    /**
     * Four arms indexed up, right, down, left, as currentMenuEntry reads them.
     */
    private static ContextMenuItem menu[][];
    private static Stack menuStack;
    private static IntList marketItems;
    private static int menuColumn;
    private static int menuRow;
    /**
     * Shared by the trade slider in mode 10 and the capacity slider in mode 11.
     */
    private static int sliderValue;
    private static Vector dialogQueue = new Vector();
    private static Canvas currentDialog;
    /**
     * 32 places the text band at the bottom and 16 at the top; drawInfo and drawItemRow put their
     * panels on the other side.
     */
    private static byte textAnchor;
    /**
     * A null value tells drawInfo to choose and lay out new text on its next call.
     */
    private static int textLayout[];
    private static String textString;
}
