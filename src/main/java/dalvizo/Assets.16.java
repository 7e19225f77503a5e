/*
 * Handles menu, confirmation-popup, shop and upgrade input, and saves progress to two record
 * stores. Each handler tests getBestLevel with a slot index, changes popupState, the menu cursor
 * or the game stage through loadStage, and then calls applyToSlots with the same index. The field
 * level2 is the shared yes/no choice that every popup handler toggles and reads. savePlayerData
 * and loadPlayerData use recordStoreNames[0], and saveGameData and loadGameData use
 * recordStoreNames[1]. Each of them flattens a fixed list of arrays into ints stored as 4 bytes
 * each in record 1, so a save and its load must walk the same fields in the same order, because
 * position is the only key.
 */
package dalvizo;

import game.GameConstants;
import game.RecordStorage;
import game.Util;

import javax.microedition.lcdui.Image;

public class Assets extends FrameData {

    // 1 = "yes" is selected in the confirmation prompt, 0 = "no"
    int level2 = 1;

    /**
     * Set by selectMusicMode: true when music is chosen on and false when it is chosen off.
     */
    public static boolean musicEnabled = false;
    public static boolean debugMode = false;

    /**
     * Follows musicEnabled in selectMusicMode and is set true only after audio.load(1) has been
     * called.
     */
    boolean loaded = false;

    public Image[] frameImages = new Image[6];

    public Image background2 = null;

    /**
     * Confirms using an item. Slot 1 either saves and leaves (subState 28, calcCost(32, exitArgs))
     * or, if a popup is open, only closes it. Slot 0 opens the popup on the first press and
     * applies the item on the second press when level2 is 1. Slots 5 and 6 toggle the yes/no
     * choice while the popup is open.
     */
    private void handleMenuInput(int input)
    {
        if(getBestLevel(1,0) >= 1)
        {
            if( popupState <= 0)
            {
                // Player data is written before the stage changes, so the exit starts from a saved
                // state.
                savePlayerData();
                loadStage(subState, 28);
                calcCost(32,exitArgs);
            }
            else
                popupState = 0;
            applyToSlots(1,0,0);
        }
        else if(getBestLevel(0,0) >= 1)
        {
            if(popupState == 0)
            {
                // itemSlots holds groups of 7 ints. menuEntries[..][2] picks the group, and offset
                // 1 must be positive before the popup opens; for entry 3 that is itemSlots[22].
                if(itemSlots[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 7 + 1] > 0)
                    popupState = 1;
            }
            else if(popupState == 1)
            {
                if(level2 == 1)
                {
                    // Passes the group's offset 0 value, its offset 1 value negated, and its
                    // offset 2 value to fillSlots over itemSlots with stride 7, and then compacts
                    // the slots.
                    fillSlots(itemSlots[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 7 + 0], -itemSlots[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 7 + 1], 1, itemSlots[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 7 + 2], -1, null, itemSlots, 7);
                    compactSlots(itemSlots, 1, -1, 7);
                    // Half of getItemValue through an arithmetic shift: 30 >> 1 gives 15 and 7 >>
                    // 1 gives 3. A negative value rounds toward minus infinity, so -7 >> 1 gives
                    // -4.
                    int val = (getItemValue(itemSlots[menuEntries[menuLevel][menuCursor[menuLevel]][2]*7]))>>1;
                    changeHealth(+ val);
                }
                popupState = 0;
            }
            applyToSlots(0,0,0);
        }

        // Toggling only happens while popupState is exactly 1, so slots 5 and 6 do nothing while
        // no popup is shown.
        if(popupState == 1 && (getBestLevel(5,1) >= 1 || getBestLevel(6,1) >= 1))
        {
            level2 = level2 == 0 ? 1 : 0;
            applyToSlots(5,0,0);
        }
    }

    /**
     * Returns the last element of the table row that describes item id Constants. Ids below 100
     * are first looked up in equipTables, matching each row's fourth-from-last element, and then
     * in itemTables[Constants]. Ids of 100 or more split into category = id / 100 and index = id -
     * categoryOffsets[category]. For example, id 215 with an offset of 200 reads row 15 of
     * categoryTables[2]. A matched but empty row gives 0.
     */
    public int getItemValue(int Constants)
    {
        int data = -1;
        int category = (Constants/100);
        int index = Constants - GameConstants.rangeSteps[category];
        if (Constants < 100)
        {
            for (int i = 0 ;i < equipTables.length; i++)
            {
                for (int j = 0; j < equipTables[i].length; j++)
                {
                    // Skips empty rows. The first row whose fourth-from-last element equals the id
                    // wins, so a duplicate id later in the tables is never reached.
                    if (equipTables[i][j].length-1>= 0)
                    {
                        if (equipTables[i][j][equipTables[i][j].length - 4] == Constants)
                        {
                            data = equipTables[i][j][equipTables[i][j].length - 1];
                            return data;
                        }
                    }
                }
            }
            // Reached only when no equipTables row matched; itemTables is indexed directly by the
            // id.
            if(itemTables[Constants].length-1 >= 0)
            {
                data = itemTables[Constants][itemTables[Constants].length - 1];
                return data;
            }
            else
            {
                data = 0;
            }
        }
        else
        {
            if(categoryTables[category][index].length-1>= 0)
            {
                data = categoryTables[category][index][categoryTables[category][index].length - 1];
            }
            else
            {
                data = 0;
            }
        }

        return data;
    }

    /**
     * Writes every levelRecords[i][j][0], every questRecords[i][j][0], each saveFlags byte,
     * saveMarker, each persistentValues entry and vars[77..79]. For example, with 3x4 level
     * records, 2x5 quest records, 8 flags and 10 persistent values, the total is 12+10+8+1+10+3 =
     * 44 ints, or 176 bytes.
     */
    private void saveGameData()
    {
        RecordStorage store;
        int totalValues, idx; // values to write to file
        store = new RecordStorage(GameConstants.recordStoreNames[1]);
        // calculate number of values to write to file
        totalValues = 0;
        for(int i = 0; i < levelRecords.length; i++)
        {
            for(int j = 0; j < levelRecords[i].length; j++)
            {
                totalValues++;
            }
        }
        for(int i = 0; i < questRecords.length; i++)
        {
            for(int j = 0; j < questRecords[i].length; j++)
            {
                totalValues++;
            }
        }
        totalValues += saveFlags.length;
        // The 1 is the slot for saveMarker.
        totalValues += 1;
        totalValues += persistentValues.length;
        // The 3 covers vars[77], vars[78] and vars[79], written last.
        totalValues += 3;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < levelRecords.length; i++)
        {
            for(int j = 0; j < levelRecords[i].length; j++)
            {
                values[idx] = levelRecords[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < questRecords.length; i++)
        {
            for(int j = 0; j < questRecords[i].length; j++)
            {
                values[idx] = questRecords[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < saveFlags.length; i++)
        {
            values[idx] = saveFlags[i];
            idx++;
        }
        values[idx] = saveMarker;
        idx++;
        for(int i = 0; i < persistentValues.length; i++)
        {
            values[idx] = persistentValues[i];
            idx++;
        }
        values[idx] = vars[77];
        idx++;
        values[idx] = vars[78];
        idx++;
        values[idx] = vars[79];
        idx++;
        // Each int takes exactly 4 bytes at offset i*4; the byte order is whatever
        // convertLongToBytes produces, and loadGameData decodes it with convertBytesToLong.
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(convertLongToBytes((long) values[i], 4), 0, buffer, i * 4, 4);
        }
        // Record 1 is created by addRecord on the first save and overwritten in place by
        // writeRecord on later saves.
        System.gc();
        // write values to record
        if(store.getRecordCount() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.writeRecord(1, buffer, 0, buffer.length);
        store.close();
    }

    /**
     * Reads back the layout written by saveGameData. totalValues is computed the same way from the
     * current array sizes, so both methods must list the same fields in the same order.
     */
    private void loadGameData()
    {
        RecordStorage store = new RecordStorage(GameConstants.recordStoreNames[1]);
        int totalValues, idx; // values to read from file

        // calculate number of values to read from file
        totalValues = 0;
        for(int i = 0; i < levelRecords.length; i++)
        {
            totalValues += levelRecords[i].length;
        }
        for(int i = 0; i < questRecords.length; i++)
        {
            totalValues += questRecords[i].length;
        }
        totalValues += saveFlags.length;
        totalValues += 1;
        totalValues += persistentValues.length;
        totalValues += 3;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getRecordCount() == 0)
            return;
        // A stored record shorter than the current layout, for example after an array has grown,
        // is replaced by a zero buffer of the expected size, so every field below then loads as 0.
        if(store.readRecord(1).length < totalValues * 4)
            store.writeRecord(1, bufferAll, 0, bufferAll.length);
        bufferAll = store.readRecord(1);
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(bufferAll, i * 4, buffer, 0, 4);
            // The cast keeps the low 32 bits, which restores the int passed to convertLongToBytes
            // on save.
            values[i] = (int)convertBytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < levelRecords.length; i++)
        {
            for(int j = 0; j < levelRecords[i].length; j++)
            {
                levelRecords[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < questRecords.length; i++)
        {
            for(int j = 0; j < questRecords[i].length; j++)
            {
                questRecords[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < saveFlags.length; i++)
        {
            // Only the low 8 bits are kept; this loses nothing because the saved values came from
            // the byte array saveFlags.
            saveFlags[i] = (byte)values[idx];
            idx++;
        }
        saveMarker = values[idx];
        idx++;
        for(int i = 0; i < persistentValues.length; i++)
        {
            persistentValues[i] = values[idx];
            idx++;
        }
        vars[77] = values[idx];
        idx++;
        vars[78] = values[idx];
        idx++;
        vars[79] = values[idx];
        idx++;
        store.close();
    }

    /**
     * Reads equipSlots, the flattened player.skillLevels, itemSlots, player.gold[0], mapFlags rows
     * 0 to 4, vars[87] and vars[73], in that order.
     */
    private void loadPlayerData()
    {
        RecordStorage store = new RecordStorage(GameConstants.recordStoreNames[0]);
        int totalValues, idx; // values to read from file

        // calculate number of values to read from file
        totalValues = 0;
        totalValues += equipSlots.length;
        for (int i = 0; i < player.skillLevels.length; i++)
        {
            totalValues += player.skillLevels[i].length;
        }
        totalValues += itemSlots.length;
        totalValues += 1;
        // The count names mapFlags rows 0 to 4 explicitly, while the copy loops walk every row, so
        // the two agree only while mapFlags has exactly five rows.
        totalValues += mapFlags[0].length;
        totalValues += mapFlags[1].length;
        totalValues += mapFlags[2].length;
        totalValues += mapFlags[3].length;
        totalValues += mapFlags[4].length;
        totalValues += 1;
        totalValues += 1;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getRecordCount() == 0)
            return;
        bufferAll = store.readRecord(1);
        // Unlike loadGameData, any size mismatch, larger or smaller, switches to zeros in memory
        // only, and the stored record is left as it is.
        if(bufferAll.length != values.length * 4)
        {
            // record has an unexpected size: read zeros instead
            bufferAll = new byte[values.length * 4];
            System.gc();
        }
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(bufferAll, i * 4, buffer, 0, 4);
            values[i] = (int)convertBytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < equipSlots.length; i++)
        {
            // The short cast truncates to 16 bits; the saved values came from shorts, so they
            // round-trip.
            equipSlots[i] = (short)values[idx];
            idx++;
        }
        for(int i = 0; i < player.skillLevels.length; i++)
        {
            for(int j = 0; j < player.skillLevels[i].length; j++)
            {
                player.skillLevels[i][j] = (short)values[idx];
                idx++;
            }
        }
        for(int i = 0; i < itemSlots.length; i++)
        {
            itemSlots[i] = (short)values[idx];
            idx++;
        }
        player.gold[0] = values[idx];
        idx++;
        for(int i = 0; i < mapFlags.length; i++)
        {
            for(int j = 0; j < mapFlags[i].length; j++)
            {
                mapFlags[i][j] = (byte)values[idx];
                idx++;
            }
        }
        vars[87] = values[idx];
        idx++;
        vars[73] = values[idx];
        idx++;
        store.close();
    }

    /**
     * Must write fields in exactly the order loadPlayerData reads them, and count them the same
     * way.
     */
    private void savePlayerData()
    {
        RecordStorage store;
        int totalValues, idx; // values to write to file

        store = new RecordStorage(GameConstants.recordStoreNames[0]);
        // calculate number of values to write to file
        totalValues = 0;
        totalValues += equipSlots.length;
        for (int i = 0; i < player.skillLevels.length; i++)
        {
            totalValues += player.skillLevels[i].length;
        }
        totalValues += itemSlots.length;
        totalValues += 1;
        totalValues += mapFlags[0].length;
        totalValues += mapFlags[1].length;
        totalValues += mapFlags[2].length;
        totalValues += mapFlags[3].length;
        totalValues += mapFlags[4].length;
        totalValues += 1;
        totalValues += 1;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < equipSlots.length; i++)
        {
            values[idx] = equipSlots[i];
            idx++;
        }
        for(int i = 0; i < player.skillLevels.length; i++)
        {
            for(int j = 0; j < player.skillLevels[i].length; j++)
            {
                values[idx] = player.skillLevels[i][j];
                idx++;
            }
        }
        for(int i = 0; i < itemSlots.length; i++)
        {
            values[idx] = itemSlots[i];
            idx++;
        }
        // Gold is stored as a full int, unlike the short-typed slot arrays around it.
        values[idx] = player.gold[0];
        idx++;
        for(int i = 0; i < mapFlags.length; i++)
        {
            for(int j = 0; j < mapFlags[i].length; j++)
            {
                values[idx] = mapFlags[i][j];
                idx++;
            }
        }
        values[idx] = vars[87];
        idx++;
        values[idx] = vars[73];
        idx++;
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(convertLongToBytes((long) values[i], 4), 0, buffer, i * 4, 4);
        }
        System.gc();
        // write values to record
        if(store.getRecordCount() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.writeRecord(1, buffer, 0, buffer.length);
        store.close();
    }

    /**
     * On slot 7, points vars[69] at the last page of textPages[vars[70]] (4 pages give 3), then
     * switches to mainState 2 and subState 18.
     */
    private void handleOptionKey(int input)                  {
        if(getBestLevel(7, 0) >= 1)
        {
            vars[69] = textPages[vars[70]].length - 1;
            loadStage(mainState, 2);
            loadStage(subState, 18);
            applyToSlots(7,0,0);
        }
    }

    /**
     * Ignores input until inputDelay[0] reaches inputDelay[1]. With a popup open, slots 5 and 6
     * flip the yes/no choice and slot 1 closes the popup. Any input other than slot 0 is passed to
     * applyAction. Slot 0 with "no" closes the popup, while slot 0 with "yes" falls through to the
     * menu switch with popupState still set.
     */
    private void handleActionSelect(int input)           {
        if(this.inputDelay[0] >= this.inputDelay[1])
        {
            if( popupState > 0)             {
                if(getBestLevel(5, 0) >= 1 || getBestLevel(6,0) >= 1)
                {
                    level2 = level2 == 0 ? 1 : 0;
                    applyToSlots(5, 0,0);
                }
                else if(getBestLevel(1, 0) >= 1)
                {
                    popupState = 0;
                    applyToSlots(1,0,0);
                }
                if(getBestLevel(0, 0) < 1)
                {
                    applyAction(input, 0);
                    return;
                }
                else
                {
                    if(level2 == 0)
                    {
                        popupState = 0;
                        applyToSlots(0,0,0);
                        return;
                    }
                }
            }
            if(getBestLevel(0, 0) >= 1)
            {

                switch(menuEntries[menuLevel][menuCursor[menuLevel]][0])
                {
                    case 0:
                        // The game starts at once when there is no save. Otherwise the first press
                        // opens a popup with level2 at 0, so "no" is preselected, and only a
                        // confirmed "yes" runs the start below.
                        if(saveFlags[0] == 0)             // 没有游戏待加载
                        {
                            popupState = 0;
                            menuLevel = 0;
                            inputDelay[0] = 0;
                            vars[39] = 0;
                            loadStage(mainState, 13);
                            loadStage(subState, 18);
                            vars[69] = 0;
                            vars[70] = 0;
                            vars[71] = 355;
                            vars[72] = 1;
                        }
                        else if(popupState == 0)
                        {
                            popupState = 1;
                            level2 = 0;
                        }
                        else if(level2 == 1)
                        {
                            // This is the same start sequence as the no-save branch above, so the
                            // two blocks must be kept in step.
                            popupState = 0;
                            menuLevel = 0;
                            inputDelay[0] = 0;
                            vars[39] = 0;
                            loadStage(mainState, 13);
                            loadStage(subState, 18);
                            vars[69] = 0;
                            vars[70] = 0;
                            vars[71] = 355;
                            vars[72] = 1;
                        }
                        break;
                    case 1:           // 加载游戏
                        inputDelay[0] = 0;
                        // vars[39] is 1 only when a save exists. Without a save the branch falls
                        // back to the new-game start and sets vars[39] back to 0.
                        vars[39] = 1;
                        if(saveFlags[0] != 0)
                        {
                            loadStage(mainState, 2);
                            loadStage(subState, 18);
                        }
                        else
                        {
                            vars[39] = 0;
                            loadStage(mainState, 13);
                            loadStage(subState, 18);
                            vars[69] = 0;
                            vars[70] = 0;
                            vars[71] = 355;
                            vars[72] = 1;
                        }
                        break;
                    case 2:
                        // handleMainAction case 2 sets the same two vars and stages.
                        vars[24] = 0;
                        vars[25] = 10;
                        loadStage(mainState, 4);
                        loadStage(subState, 3);
                        break;
                    case 3:
                        loadStage(mainState, 4);
                        loadStage(subState, 4);
                        break;
                    case 6:
                        loadStage(mainState, 4);
                        loadStage(subState, 2);
                        break;
                    case 7:
                        // loadExitImage runs before the stage switch that goes to subState 47.
                        loadExitImage();
                        loadStage(mainState, 4);
                        loadStage(subState, 47);
                        break;
                    case 35:
                        loadStage(mainState, 4);
                        loadStage(subState, 44);
                        break;
                }
                applyToSlots(0, 0, 0);
            }
        }
    }

    /**
     * Clearing musicPending makes the stage music restart only once, not on every later back
     * press.
     */
    private void handleBackKey(int input)            {
        if(getBestLevel(1, 1) >= 1 || getBestLevel(7, 0) >= 1)
        {
            if(musicPending)
            {
                loadSound(stageMusic[stageIndex], -1, 0);
                musicPending = false;
            }
            loadStage(subState, 18);
            applyAction(input, 0);
        }
    }

    /**
     * Runs calcCost(2, menuArgs) and then reloads each state from its own index 1, subState before
     * mainState; handleMenuOption and handleSoundKey follow the same pattern with cost ids 3 and
     * 6.
     */
    private void handleUseKey(int input)               {
        if(getBestLevel(1, 1) >= 1 || getBestLevel(7, 0) >= 1)
        {
            calcCost(2,menuArgs);
            loadStage(subState, subState[1]);
            loadStage(mainState, mainState[1]);
            applyAction(input,0);
        }
    }

    private void handleSoundKey(int input)           {
        if(getBestLevel(1,1) >= 1)        {
            this.calcCost(6,menuArgs);
            loadStage(subState, subState[1]);
            loadStage(mainState, mainState[1]);
            applyToSlots(1,0,0);
        }
        else if(getBestLevel(5,0) >= 1)
        {
            // Slot 5 calls adjustVolume with false and slot 6 with true. Only a true result saves
            // the state and replays soundTable[0]'s sound, stopped first so that play starts it
            // again.
            if(Util.adjustVolume((byte)1, false))
            {
                Util.saveState();
                audio.stop(soundFiles[soundTable[0][0]], 1);
                audio.play(soundFiles[soundTable[0][0]], 1, 1, soundTable[0][1], 0);
            }
            applyToSlots(5, 0 ,0);
        }
        else if(getBestLevel(6,0) >= 1)
        {
            if(Util.adjustVolume((byte)1, true))
            {
                Util.saveState();
                audio.stop(soundFiles[soundTable[0][0]], 1);
                audio.play(soundFiles[soundTable[0][0]], 1, 1, soundTable[0][1], 0);
            }
            applyToSlots(6, 0 ,0);
        }
    }

    private void handleMenuOption(int input)            {
        if(getBestLevel(1, 1) >= 1 || getBestLevel(7, 0) >= 1)
        {
            calcCost(3,menuArgs);
            loadStage(subState, subState[1]);
            loadStage(mainState, mainState[1]);
            applyAction(input, 0);
        }
    }

    /**
     * Slot 0 turns music on and loads audio slot 1; slot 1 turns it off and resets sound slot 1.
     * Both set debugMode, save the state and go to mainState 31.
     */
    public void selectMusicMode(int mode)  {
        if(getBestLevel(0, 0) >= 1)
        {
            musicEnabled = true;
            debugMode = true;
            loaded = true;
            audio.load(1);
            Util.saveState();
            // Setting inputDelay[0] equal to inputDelay[1] satisfies the delay check in
            // handleActionSelect at once.
            inputDelay[0] = inputDelay[1];
            loadStage(mainState, 31);
            applyToSlots(0, 0, 0);
        }
        else if(getBestLevel(1, 0) >= 1)
        {
            musicEnabled = false;
            debugMode = true;
            loaded = false;
            Util.resetSoundSlot(1);
            Util.saveState();
            inputDelay[0] = inputDelay[1];
            loadStage(mainState, 31);
            applyToSlots(1, 0, 0);
        }
    }

    private void handleMainAction(int input)                      {
        if(getBestLevel(0, 0) >= 1)
        {
            switch(menuEntries[menuLevel][menuCursor[menuLevel]][0])
            {
                case 2:
                    vars[24] = 0;
                    vars[25] = 10;
                    loadStage(mainState, 4);
                    loadStage(subState, 3);
                    break;
                case 5:
                    // The stage restarts only when vars[43] is at most 0 and stageIndex is not 0;
                    // otherwise the press changes nothing but the applyToSlots call.
                    if(vars[43] <= 0 && stageIndex != 0)
                    {
                        stageTimer = 0;
                        stageProgress = 0;
                        popupState = 0;
                        // The player respawns at (280, 80).
                        spawnPoint[0] = 280;
                        spawnPoint[1] = 80;

                        // Slots are cleared before setupScene(1) rebuilds the scene.
                        clearAllSlots();
                        setupScene(1);

                        player.status[10] = 0;
                        player.status[8] = 0;
                        player.flags[7] = false;
                        player.flags[9] = false;
                        player.flags[5] = false;
                        player.stateCounter = 0;

                        // The player gets fresh arrays: six zeroed effects and no pending events.
                        player.effects = new int[6];
                        eventActive = false;
                        dialogActive = false;
                        pendingEvents = new int[0];

                        // Health is refilled to the maximum held in health[1].
                        player.health[0] = player.health[1];
                        player.active = true;
                        loadStage(player.actionState, 1);
                        player.frameCounter = 0;
                        currentDialog = null;
                        applyPlayerStats();
                        computeMaxStamina();
                        // computeStats(player) comes after updateEquipment here, the same order
                        // used when leaving the shop and the upgrade screens.
                        updateEquipment();
                        computeStats(player);
                        loadStage(subState, 18);
                        loadStage(mainState, 22);
                        player.status[16] = 0;
                        player.status[15] = 0;
                        vars[11] = 0;
                        vars[41] = 0;
                        vars[47] = -1;
                        inputDelay[0] = 0;
                    }
                    break;
                case 6:
                    loadStage(mainState, 4);
                    loadStage(subState, 2);
                    break;
                case 16:
                    loadStage(mainState, 4);
                    loadStage(subState, 0);
                    this.inputDelay[0] = 0;
                    this.inputDelay[1] = 5;
                    initAttackCosts();
                    setupSprite(assets.sprites[4], 48, 0, 0, 1, 0, 1, 1, -1, 0, 1, -1, 0, 0);
                    setupSprite(assets.sprites[5], 48, 120, 287, 1, 0, 1, 0, -1, 0, 0, -1, 0, 0);
                    // The save has to happen before vars is replaced on the next line, because
                    // savePlayerData stores vars[87] and vars[73].
                    if(vars[41] <= 0)
                        savePlayerData();
                    // A new array discards every var; vars[69] is set from random(7) plus 7 only
                    // after this reset, so it keeps its value.
                    vars = new int[100];
                    vars[69] = random(7) + 7;
                    break;
                case 19:
                    loadSound(stageMusic[stageIndex], -1, 0);
                    loadStage(mainState, 7);
                    loadStage(subState, 18);
                    break;
            }
            applyToSlots(0, 0, 0);
        }
        else if(getBestLevel(1, 0) >= 1)            {
            loadSound(stageMusic[stageIndex], -1, 0);
            loadStage(mainState, 7);
            loadStage(subState, 18);
            applyToSlots(1, 0 ,0);
        }
    }

    /**
     * Shares the exit sequence of handleMainAction for slot 1; only the loadStage order differs.
     */
    private void handleBackToMenu(int input)                {
        if(getBestLevel(1, 0) >= 1)
        {
            loadSound(stageMusic[stageIndex], -1, 0);
            loadStage(subState, 18);
            loadStage(mainState, 7);
            applyToSlots(1, 0, 0);
        }
    }

    /**
     * Upgrades the selected item. While a popup is open, input goes to updatePopup, and the popup
     * closes only once the timer vars[17] has reached vars[18] as set by setAnimationTimer.
     * Otherwise slot 0 tries to buy the upgrade, slot 1 saves and leaves, and slot 7 toggles
     * viewMode.
     */
    private void handleTargetInput(int input)                {
        if(popupState > 0)
        {
            if(updatePopup(input) >= 1)
            {
                if(vars[17] >= vars[18])
                    popupState = 0;
                applyAction(input, 0);
            }
        }
        else
        {
            int altIdx = 0;
            int oldIdx = 0;
            if(getBestLevel(0, 0) >= 1)
            {
                if(upgradeList.length > 0)
                {
                    // The upgradeCosts row is read from its end. The last element is compared with
                    // gold, length-3 caps equipSlots[altIdx + 2], and length-4 replaces
                    // equipSlots[altIdx] when it is 0 or more.
                    oldIdx = upgradeCosts[menuEntries[menuLevel][menuCursor[menuLevel]][0]].length;
                    // upgradeList holds groups of 3; offset 2 gives the equipSlots index used
                    // below, and offset 0 gives the entry id restored at the end.
                    altIdx = upgradeList[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 3 + 2];
                    if(popupState > 0)
                    {
                        applyAction(input, 0);
                        return;
                    }
                    else if(meetsAltRequirements(menuEntries[menuLevel][menuCursor[menuLevel]][0]))
                    {
                        // For example, with a price of 500 and gold of 600 the cost is paid; with
                        // gold of 400 the branch sets popupState 3.
                        if(upgradeCosts[menuEntries[menuLevel][menuCursor[menuLevel]][0]][oldIdx - 1] <= player.gold[0])
                        {
                            payAltCost_heal(menuEntries[menuLevel][menuCursor[menuLevel]][0]);
                            if(altIdx >= 0)
                            {
                                // Below the cap the level rises by one; for example, level 2 with
                                // a cap of 3 becomes 3, showing popup 1 with timer length 10 and
                                // count 7.
                                if(equipSlots[altIdx + 2] < upgradeCosts[menuEntries[menuLevel][menuCursor[menuLevel]][0]][oldIdx - 3])
                                {
                                    equipSlots[altIdx + 2]++;
                                    popupState = 1;
                                    setAnimationTimer(10, 7);
                                }
                                else
                                {
                                    // At the cap, a non-negative length-4 value replaces the item
                                    // and resets its level to 1; a negative value shows popup 5
                                    // instead.
                                    if(upgradeCosts[menuEntries[menuLevel][menuCursor[menuLevel]][0]][oldIdx - 4] >= 0)
                                    {
                                        equipSlots[altIdx] = (short)upgradeCosts[menuEntries[menuLevel][menuCursor[menuLevel]][0]][oldIdx - 4];
                                        equipSlots[altIdx + 2] = 1;
                                        popupState = 1;
                                        setAnimationTimer(10, 7);
                                    }
                                    else
                                        popupState = 5;
                                }
                            }
                        }
                        else
                            popupState = 3;
                    }
                    else
                        popupState = 4;
                    // The list is rebuilt after every attempt, and the selected entry's id is
                    // refreshed from upgradeList offset 0.
                    buildSpecialList(menuLevel);
                    menuEntries[menuLevel][menuCursor[menuLevel]][0] = this.upgradeList[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 3];
                }
                applyToSlots(0, 0, 0);
            }
            else if(getBestLevel(1, 0) >= 1)
            {
                // Leaving recomputes equipment and stats before saving, so the saved player data
                // matches them.
                resetSelection(0, 0, 1, 1);
                updateEquipment();
                computeStats(player);
                savePlayerData();
                menuLevel = 0;
                resetCounters();
                clearUnitSlots();
                loadStage(subState, 33);
                calcCost(31,shopArgs);
                applyToSlots(1,0,0);
            }
            else if(getBestLevel(7, 0) >= 1)
            {
                viewMode = viewMode == 0 ? 1 : 0;
                applyToSlots(7, 0,0);
            }
        }
    }

    /**
     * Restarts the popup timer. vars[17] counts up toward the length in vars[18], and vars[19]
     * counts toward vars[20].
     */
    private void setAnimationTimer(int length, int count)      {
        vars[18] = length;
        vars[17] = 0;
        vars[20] = count;
        vars[19] = 0;
    }

    /**
     * Unlike the other handlers, this one acts only when getBestLevel returns exactly 1. Case 36
     * opens the equipment screen on its first entry, and case 37 opens the shop with the first
     * shopItems id selected.
     */
    private void handleEquipAction(int input) {
        if (getBestLevel(0, 0) == 1) {
            switch (menuEntries[menuLevel][menuCursor[menuLevel]][0]) {
                case 36:
                    menuLevel = 0;
                    menuCursor[menuLevel] = 0;
                    loadStage(mainState, 4);
                    loadStage(subState, 46);
                    menuEntries[menuLevel][menuCursor[menuLevel]][0] = equipSlots[0];
                    menuEntries[menuLevel][menuCursor[menuLevel]][2] = 0;
                    setupSprite(this.assets.sprites[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setupAnimation(this.menuAnims[0][menuCursor[0]], 0, 0, 9, 3);
                    vars[60] = (240 - 80);
                    // equipSlots holds groups of 3 (id, count, third value). The item name from
                    // itemNames[id][1] is shown only when the count is positive, and the text is
                    // empty otherwise.
                    if (equipSlots[menuEntries[0][menuCursor[0]][2] * 3 + 1] > 0) {
                        description = (itemNames[equipSlots[menuEntries[0][menuCursor[0]][2] * 3]][1]);
                    }
                    else
                    {
                        description = ("");
                    }
                    break;
                case 37:
                    inputDelay[0] = inputDelay[1];
                    buildEntryList(1);
                    menuLevel = 0;
                    menuCursor[menuLevel] = 0;

                    initAttackCosts();
                    loadStage(mainState, 4);
                    loadStage(subState, 32);
                    // 240 - 80 gives 160, the same value used by case 36.
                    vars[60] = (240 - 80);
                    menuEntries[menuLevel][menuCursor[menuLevel]][0] = shopItems[0];
                    menuEntries[menuLevel][menuCursor[menuLevel]][2] = 0;
                    // shopItems holds (id, price) pairs; entry 0 takes the first id, shopItems[0].
                    description = itemNames[shopItems[menuEntries[menuLevel][menuCursor[menuLevel]][2] * 2]][1];
                    setupAnimation(this.menuAnims[menuLevel][menuCursor[menuLevel]], 0, 0, 1, 5);
                    setupSprite(this.assets.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                    break;
            }
            applyToSlots(0, 0, 0);
        } else if (getBestLevel(1, 0) == 1) {
            loadStage(mainState, 7);
            loadStage(subState, 18);
            applyToSlots(1, 0, 0);
        }
    }

    /**
     * Handles a two-step purchase. At cursor 0 the player picks an item, and at cursor 1 the
     * player picks a quantity kept in menuEntries[menuLevel][1][0]. Slot 0 moves forward or buys,
     * and slot 1 steps back or closes the shop. Popup codes are 1 for too little gold, 2 for
     * bought and 3 for inventory full.
     */
    private void handleSelectionInput(int input)    {
        boolean result = false;
        int altIdx = 0;
        int costNum = 0;
        if(popupState > 0)
        {
            if(updatePopup(input) >= 1)
            {
                popupState = 0;
                applyAction(input, 0);
            }
        }
        else
        {
            // unit price of the selected shop item
            costNum = shopItems[menuEntries[menuLevel][0][2] * 2 + 1];
            // A negative stored price is used as its magnitude, so -50 costs 50.
            if(costNum < 0)
                costNum = -shopItems[menuEntries[menuLevel][0][2] * 2 + 1];
            if(getBestLevel(0, 0) >= 1)
            {
                if(menuCursor[menuLevel] == 0)
                {
                    // Gold is checked against a single unit before moving to quantity choice.
                    if(player.gold[0] < costNum)
                        popupState = 1;
                    else
                    {
                        menuCursor[menuLevel]++;
                        // The quantity starts at 1 each time the item step is confirmed.
                        menuEntries[menuLevel][menuCursor[menuLevel]][0] = 1;
                        result = true;
                    }
                }
                else if(menuCursor[menuLevel] == 1)
                {
                    if(isInventoryFull(shopItems[menuEntries[menuLevel][0][2] * 2 + 0]))	  {
                        popupState = 3;
                    }
                    else
                    {
                        // The total cost is quantity times unit price; for example, 3 × 50 = 150
                        // fails with gold of 120 and succeeds with gold of 200, leaving 50.
                        if(player.gold[0] < menuEntries[menuLevel][menuCursor[menuLevel]][0] * costNum)
                        {
                            popupState = 1;
                        }
                        else
                        {
                            player.gold[0] -= menuEntries[menuLevel][menuCursor[menuLevel]][0] * costNum;
                            // Clamps gold at 0 after the deduction.
                            if(player.gold[0] < 0)
                                player.gold[0] = 0;
                            // Adds the bought quantity of the item into equipSlots, with groups of
                            // 3 and a cap of 99, then compacts the slots.
                            fillSlots(shopItems[menuEntries[menuLevel][0][2] * 2], menuEntries[menuLevel][menuCursor[menuLevel]][0], 99, 1, -1, null, equipSlots, 3);
                            compactSlots(equipSlots, 99, 1, 3);
                            if(altIdx > 0)
                            {
                                fillSlots(shopItems[menuEntries[menuLevel][0][2] * 2], altIdx, 99, 1, -1, null, equipSlots, 3);
                                compactSlots(equipSlots, 99, 1, 3);
                                menuCursor[menuLevel] = 0;
                                popupState = 4;
                            }
                            else
                            {
                                menuCursor[menuLevel] = 0;
                                popupState = 2;
                            }
                            markUsedRows();
                            result = true;
                            // Ids up to 32 also rebuild the entry list, from entryBase - 58.
                            if(shopItems[menuEntries[menuLevel][0][2] * 2] <= 32)
                                buildEntryList(entryBase - (59 - 1));
                        }
                    }

                }
                applyToSlots(0, 0, 0);
            }
            else if(getBestLevel(1, 0) >= 1)
            {
                // Back from the quantity step returns to item choice. Back from item choice closes
                // the shop, recomputes equipment and stats, saves, and restarts the stage music.
                if(menuCursor[menuLevel] > 0)
                    menuCursor[menuLevel]--;
                else if(menuCursor[menuLevel] == 0)
                {
                    closeShop();
                    updateEquipment();
                    computeStats(player);
                    savePlayerData();
                    loadSound(stageMusic[stageIndex], -1, 0);
                    loadStage(subState, 18);
                    loadStage(mainState, 7);
                }
                result = true;
                applyToSlots(1, 0, 0);
            }

            // The sprite is refreshed for the new cursor step: argument 2 for item choice, as when
            // the shop opens in handleEquipAction, and 1 for the quantity step.
            if(result)
            {
                if(menuCursor[menuLevel] == 0)
                    setupSprite(this.assets.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                else if(menuCursor[menuLevel] == 1)
                    setupSprite(this.assets.sprites[0], 44, 0, 0, 1, 0, 1, 1, -1, 0, -1, -1, 0, 1);
            }
        }
    }
}
