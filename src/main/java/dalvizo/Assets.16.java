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

    public static boolean debugMode = false;

    /**
     * Follows musicEnabled in selectMusicMode and is set true only after
     * itemDatabase.restoreSoundSlot(1) has been called.
     */
    boolean loaded = false;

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
            if( weaponIndex <= 0)
            {
                // Player data is written before the stage changes, so the exit starts from a saved
                // state.
                savePlayerData();
                pushByte(hitboxOffsets, 28);
                applyRoll(32,chainIds);
            }
            else
                weaponIndex = 0;
            applyToSlots(1,0,0);
        }
        else if(getBestLevel(0,0) >= 1)
        {
            if(weaponIndex == 0)
            {
                // itemSlots holds groups of 7 ints. menuEntries[..][2] picks the group, and offset
                // 1 must be positive before the popup opens; for entry 3 that is itemSlots[22].
                if(paletteIndices[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1] > 0)
                    weaponIndex = 1;
            }
            else if(weaponIndex == 1)
            {
                if(level2 == 1)
                {
                    // Passes the group's offset 0 value, its offset 1 value negated, and its
                    // offset 2 value to fillSlots over itemSlots with stride 7, and then compacts
                    // the slots.
                    addToSlots(paletteIndices[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 0], -paletteIndices[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1], 1, paletteIndices[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 2], -1, null, paletteIndices, 7);
                    compactSlots(paletteIndices, 1, -1, 7);
                    // Half of getItemValue through an arithmetic shift: 30 >> 1 gives 15 and 7 >>
                    // 1 gives 3. A negative value rounds toward minus infinity, so -7 >> 1 gives
                    // -4.
                    int val = (getItemValue(paletteIndices[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]*7]))>>1;
                    changeHealth(+ val);
                }
                weaponIndex = 0;
            }
            applyToSlots(0,0,0);
        }

        // Toggling only happens while popupState is exactly 1, so slots 5 and 6 do nothing while
        // no popup is shown.
        if(weaponIndex == 1 && (getBestLevel(5,1) >= 1 || getBestLevel(6,1) >= 1))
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
            for (int i = 0 ;i < attackBoxes.length; i++)
            {
                for (int j = 0; j < attackBoxes[i].length; j++)
                {
                    // Skips empty rows. The first row whose fourth-from-last element equals the id
                    // wins, so a duplicate id later in the tables is never reached.
                    if (attackBoxes[i][j].length-1>= 0)
                    {
                        if (attackBoxes[i][j][attackBoxes[i][j].length - 4] == Constants)
                        {
                            data = attackBoxes[i][j][attackBoxes[i][j].length - 1];
                            return data;
                        }
                    }
                }
            }
            // Reached only when no equipTables row matched; itemTables is indexed directly by the
            // id.
            if(npcPositions[Constants].length-1 >= 0)
            {
                data = npcPositions[Constants][npcPositions[Constants].length - 1];
                return data;
            }
            else
            {
                data = 0;
            }
        }
        else
        {
            if(projectileSprites[category][index].length-1>= 0)
            {
                data = projectileSprites[category][index][projectileSprites[category][index].length - 1];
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
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                totalValues++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                totalValues++;
            }
        }
        totalValues += keyStates.length;
        // The 1 is the slot for saveMarker.
        totalValues += 1;
        totalValues += rewardSlots.length;
        // The 3 covers vars[77], vars[78] and vars[79], written last.
        totalValues += 3;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                values[idx] = frameTables[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                values[idx] = enemyBehaviors[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < keyStates.length; i++)
        {
            values[idx] = keyStates[i];
            idx++;
        }
        values[idx] = screenShake;
        idx++;
        for(int i = 0; i < rewardSlots.length; i++)
        {
            values[idx] = rewardSlots[i];
            idx++;
        }
        values[idx] = tileMetadata[77];
        idx++;
        values[idx] = tileMetadata[78];
        idx++;
        values[idx] = tileMetadata[79];
        idx++;
        // Each int takes exactly 4 bytes at offset i*4; the byte order is whatever
        // convertLongToBytes produces, and loadGameData decodes it with convertBytesToLong.
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(longToBytes((long) values[i], 4), 0, buffer, i * 4, 4);
        }
        // Record 1 is created by addRecord on the first save and overwritten in place by
        // writeRecord on later saves.
        System.gc();
        // write values to record
        if(store.getn() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.setRecord(1, buffer, 0, buffer.length);
        store.closeStore();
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
        for(int i = 0; i < frameTables.length; i++)
        {
            totalValues += frameTables[i].length;
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            totalValues += enemyBehaviors[i].length;
        }
        totalValues += keyStates.length;
        totalValues += 1;
        totalValues += rewardSlots.length;
        totalValues += 3;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getn() == 0)
            return;
        // A stored record shorter than the current layout, for example after an array has grown,
        // is replaced by a zero buffer of the expected size, so every field below then loads as 0.
        if(store.getRecord(1).length < totalValues * 4)
            store.setRecord(1, bufferAll, 0, bufferAll.length);
        bufferAll = store.getRecord(1);
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(bufferAll, i * 4, buffer, 0, 4);
            // The cast keeps the low 32 bits, which restores the int passed to convertLongToBytes
            // on save.
            values[i] = (int)bytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                frameTables[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                enemyBehaviors[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < keyStates.length; i++)
        {
            // Only the low 8 bits are kept; this loses nothing because the saved values came from
            // the byte array saveFlags.
            keyStates[i] = (byte)values[idx];
            idx++;
        }
        screenShake = values[idx];
        idx++;
        for(int i = 0; i < rewardSlots.length; i++)
        {
            rewardSlots[i] = values[idx];
            idx++;
        }
        tileMetadata[77] = values[idx];
        idx++;
        tileMetadata[78] = values[idx];
        idx++;
        tileMetadata[79] = values[idx];
        idx++;
        store.closeStore();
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
        totalValues += objectiveTextUnused.length;
        for (int i = 0; i < player.spawnTable.length; i++)
        {
            totalValues += player.spawnTable[i].length;
        }
        totalValues += paletteIndices.length;
        totalValues += 1;
        // The count names mapFlags rows 0 to 4 explicitly, while the copy loops walk every row, so
        // the two agree only while mapFlags has exactly five rows.
        totalValues += keyBuffers[0].length;
        totalValues += keyBuffers[1].length;
        totalValues += keyBuffers[2].length;
        totalValues += keyBuffers[3].length;
        totalValues += keyBuffers[4].length;
        totalValues += 1;
        totalValues += 1;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getn() == 0)
            return;
        bufferAll = store.getRecord(1);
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
            values[i] = (int)bytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < objectiveTextUnused.length; i++)
        {
            // The short cast truncates to 16 bits; the saved values came from shorts, so they
            // round-trip.
            objectiveTextUnused[i] = (short)values[idx];
            idx++;
        }
        for(int i = 0; i < player.spawnTable.length; i++)
        {
            for(int j = 0; j < player.spawnTable[i].length; j++)
            {
                player.spawnTable[i][j] = (short)values[idx];
                idx++;
            }
        }
        for(int i = 0; i < paletteIndices.length; i++)
        {
            paletteIndices[i] = (short)values[idx];
            idx++;
        }
        player.money[0] = values[idx];
        idx++;
        for(int i = 0; i < keyBuffers.length; i++)
        {
            for(int j = 0; j < keyBuffers[i].length; j++)
            {
                keyBuffers[i][j] = (byte)values[idx];
                idx++;
            }
        }
        tileMetadata[87] = values[idx];
        idx++;
        tileMetadata[73] = values[idx];
        idx++;
        store.closeStore();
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
        totalValues += objectiveTextUnused.length;
        for (int i = 0; i < player.spawnTable.length; i++)
        {
            totalValues += player.spawnTable[i].length;
        }
        totalValues += paletteIndices.length;
        totalValues += 1;
        totalValues += keyBuffers[0].length;
        totalValues += keyBuffers[1].length;
        totalValues += keyBuffers[2].length;
        totalValues += keyBuffers[3].length;
        totalValues += keyBuffers[4].length;
        totalValues += 1;
        totalValues += 1;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < objectiveTextUnused.length; i++)
        {
            values[idx] = objectiveTextUnused[i];
            idx++;
        }
        for(int i = 0; i < player.spawnTable.length; i++)
        {
            for(int j = 0; j < player.spawnTable[i].length; j++)
            {
                values[idx] = player.spawnTable[i][j];
                idx++;
            }
        }
        for(int i = 0; i < paletteIndices.length; i++)
        {
            values[idx] = paletteIndices[i];
            idx++;
        }
        // Gold is stored as a full int, unlike the short-typed slot arrays around it.
        values[idx] = player.money[0];
        idx++;
        for(int i = 0; i < keyBuffers.length; i++)
        {
            for(int j = 0; j < keyBuffers[i].length; j++)
            {
                values[idx] = keyBuffers[i][j];
                idx++;
            }
        }
        values[idx] = tileMetadata[87];
        idx++;
        values[idx] = tileMetadata[73];
        idx++;
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(longToBytes((long) values[i], 4), 0, buffer, i * 4, 4);
        }
        System.gc();
        // write values to record
        if(store.getn() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.setRecord(1, buffer, 0, buffer.length);
        store.closeStore();
    }

    /**
     * On slot 7, points vars[69] at the last page of textPages[vars[70]] (4 pages give 3), then
     * switches to mainState 2 and subState 18.
     */
    private void handleOptionKey(int input)                  {
        if(getBestLevel(7, 0) >= 1)
        {
            tileMetadata[69] = playerAnimFrames[tileMetadata[70]].length - 1;
            pushByte(animFrameIndex, 2);
            pushByte(hitboxOffsets, 18);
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
        if(this.keyRepeatCounter[0] >= this.keyRepeatCounter[1])
        {
            if( weaponIndex > 0)             {
                if(getBestLevel(5, 0) >= 1 || getBestLevel(6,0) >= 1)
                {
                    level2 = level2 == 0 ? 1 : 0;
                    applyToSlots(5, 0,0);
                }
                else if(getBestLevel(1, 0) >= 1)
                {
                    weaponIndex = 0;
                    applyToSlots(1,0,0);
                }
                if(getBestLevel(0, 0) < 1)
                {
                    equipItem(input, 0);
                    return;
                }
                else
                {
                    if(level2 == 0)
                    {
                        weaponIndex = 0;
                        applyToSlots(0,0,0);
                        return;
                    }
                }
            }
            if(getBestLevel(0, 0) >= 1)
            {

                switch(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0])
                {
                    case 0:
                        // The game starts at once when there is no save. Otherwise the first press
                        // opens a popup with level2 at 0, so "no" is preselected, and only a
                        // confirmed "yes" runs the start below.
                        if(keyStates[0] == 0)             // 没有游戏待加载
                        {
                            weaponIndex = 0;
                            selectedSkill = 0;
                            keyRepeatCounter[0] = 0;
                            tileMetadata[39] = 0;
                            pushByte(animFrameIndex, 13);
                            pushByte(hitboxOffsets, 18);
                            tileMetadata[69] = 0;
                            tileMetadata[70] = 0;
                            tileMetadata[71] = 355;
                            tileMetadata[72] = 1;
                        }
                        else if(weaponIndex == 0)
                        {
                            weaponIndex = 1;
                            level2 = 0;
                        }
                        else if(level2 == 1)
                        {
                            // This is the same start sequence as the no-save branch above, so the
                            // two blocks must be kept in step.
                            weaponIndex = 0;
                            selectedSkill = 0;
                            keyRepeatCounter[0] = 0;
                            tileMetadata[39] = 0;
                            pushByte(animFrameIndex, 13);
                            pushByte(hitboxOffsets, 18);
                            tileMetadata[69] = 0;
                            tileMetadata[70] = 0;
                            tileMetadata[71] = 355;
                            tileMetadata[72] = 1;
                        }
                        break;
                    case 1:           // 加载游戏
                        keyRepeatCounter[0] = 0;
                        // vars[39] is 1 only when a save exists. Without a save the branch falls
                        // back to the new-game start and sets vars[39] back to 0.
                        tileMetadata[39] = 1;
                        if(keyStates[0] != 0)
                        {
                            pushByte(animFrameIndex, 2);
                            pushByte(hitboxOffsets, 18);
                        }
                        else
                        {
                            tileMetadata[39] = 0;
                            pushByte(animFrameIndex, 13);
                            pushByte(hitboxOffsets, 18);
                            tileMetadata[69] = 0;
                            tileMetadata[70] = 0;
                            tileMetadata[71] = 355;
                            tileMetadata[72] = 1;
                        }
                        break;
                    case 2:
                        // handleMainAction case 2 sets the same two vars and stages.
                        tileMetadata[24] = 0;
                        tileMetadata[25] = 10;
                        pushByte(animFrameIndex, 4);
                        pushByte(hitboxOffsets, 3);
                        break;
                    case 3:
                        pushByte(animFrameIndex, 4);
                        pushByte(hitboxOffsets, 4);
                        break;
                    case 6:
                        pushByte(animFrameIndex, 4);
                        pushByte(hitboxOffsets, 2);
                        break;
                    case 7:
                        // loadExitImage runs before the stage switch that goes to subState 47.
                        loadExitImage();
                        pushByte(animFrameIndex, 4);
                        pushByte(hitboxOffsets, 47);
                        break;
                    case 35:
                        pushByte(animFrameIndex, 4);
                        pushByte(hitboxOffsets, 44);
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
            if(hasChanged)
            {
                loadSound(areaMusicIndex[stageIndex], -1, 0);
                hasChanged = false;
            }
            pushByte(hitboxOffsets, 18);
            equipItem(input, 0);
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
            applyRoll(2,bowSkillIds);
            pushByte(hitboxOffsets, hitboxOffsets[1]);
            pushByte(animFrameIndex, animFrameIndex[1]);
            equipItem(input,0);
        }
    }

    private void handleSoundKey(int input)           {
        if(getBestLevel(1,1) >= 1)        {
            this.applyRoll(6,bowSkillIds);
            pushByte(hitboxOffsets, hitboxOffsets[1]);
            pushByte(animFrameIndex, animFrameIndex[1]);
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
                itemDatabase.stopSound(dialogSlots[slotCounts[0][0]], 1);
                itemDatabase.playSound(dialogSlots[slotCounts[0][0]], 1, 1, slotCounts[0][1], 0);
            }
            applyToSlots(5, 0 ,0);
        }
        else if(getBestLevel(6,0) >= 1)
        {
            if(Util.adjustVolume((byte)1, true))
            {
                Util.saveState();
                itemDatabase.stopSound(dialogSlots[slotCounts[0][0]], 1);
                itemDatabase.playSound(dialogSlots[slotCounts[0][0]], 1, 1, slotCounts[0][1], 0);
            }
            applyToSlots(6, 0 ,0);
        }
    }

    private void handleMenuOption(int input)            {
        if(getBestLevel(1, 1) >= 1 || getBestLevel(7, 0) >= 1)
        {
            applyRoll(3,bowSkillIds);
            pushByte(hitboxOffsets, hitboxOffsets[1]);
            pushByte(animFrameIndex, animFrameIndex[1]);
            equipItem(input, 0);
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
            itemDatabase.restoreSoundSlot(1);
            Util.saveState();
            // Setting inputDelay[0] equal to inputDelay[1] satisfies the delay check in
            // handleActionSelect at once.
            keyRepeatCounter[0] = keyRepeatCounter[1];
            pushByte(animFrameIndex, 31);
            applyToSlots(0, 0, 0);
        }
        else if(getBestLevel(1, 0) >= 1)
        {
            musicEnabled = false;
            debugMode = true;
            loaded = false;
            Util.resetSoundSlot(1);
            Util.saveState();
            keyRepeatCounter[0] = keyRepeatCounter[1];
            pushByte(animFrameIndex, 31);
            applyToSlots(1, 0, 0);
        }
    }

    private void handleMainAction(int input)                      {
        if(getBestLevel(0, 0) >= 1)
        {
            switch(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0])
            {
                case 2:
                    tileMetadata[24] = 0;
                    tileMetadata[25] = 10;
                    pushByte(animFrameIndex, 4);
                    pushByte(hitboxOffsets, 3);
                    break;
                case 5:
                    // The stage restarts only when vars[43] is at most 0 and stageIndex is not 0;
                    // otherwise the press changes nothing but the applyToSlots call.
                    if(tileMetadata[43] <= 0 && stageIndex != 0)
                    {
                        targetRoom = 0;
                        nextTab = 0;
                        weaponIndex = 0;
                        // The player respawns at (280, 80).
                        playerPosition[0] = 280;
                        playerPosition[1] = 80;

                        // Slots are cleared before setupScene(1) rebuilds the scene.
                        clearAllSlots();
                        clearSlots(1);

                        player.counters[10] = 0;
                        player.counters[8] = 0;
                        player.flags[7] = false;
                        player.flags[9] = false;
                        player.flags[5] = false;
                        player.level = 0;

                        // The player gets fresh arrays: six zeroed effects and no pending events.
                        player.stats = new int[6];
                        isShopOpen = false;
                        isSkillMenuOpen = false;
                        equipmentSlots = new int[0];

                        // Health is refilled to the maximum held in health[1].
                        player.maxVelocity[0] = player.maxVelocity[1];
                        player.visible2 = true;
                        pushByte(player.directionBytes, 1);
                        player.stepIndex = 0;
                        optionLabels = null;
                        applyPlayerStats();
                        computeMaxStamina();
                        // computeStats(player) comes after updateEquipment here, the same order
                        // used when leaving the shop and the upgrade screens.
                        applyEquipment();
                        computeStats(player);
                        pushByte(hitboxOffsets, 18);
                        pushByte(animFrameIndex, 22);
                        player.counters[16] = 0;
                        player.counters[15] = 0;
                        tileMetadata[11] = 0;
                        tileMetadata[41] = 0;
                        tileMetadata[47] = -1;
                        keyRepeatCounter[0] = 0;
                    }
                    break;
                case 6:
                    pushByte(animFrameIndex, 4);
                    pushByte(hitboxOffsets, 2);
                    break;
                case 16:
                    pushByte(animFrameIndex, 4);
                    pushByte(hitboxOffsets, 0);
                    this.keyRepeatCounter[0] = 0;
                    this.keyRepeatCounter[1] = 5;
                    initAttackCosts();
                    initActor(cameraFocus.tileMap[4], 48, 0, 0, 1, 0, 1, 1, -1, 0, 1, -1, 0, 0);
                    initActor(cameraFocus.tileMap[5], 48, 120, 287, 1, 0, 1, 0, -1, 0, 0, -1, 0, 0);
                    // The save has to happen before vars is replaced on the next line, because
                    // savePlayerData stores vars[87] and vars[73].
                    if(tileMetadata[41] <= 0)
                        savePlayerData();
                    // A new array discards every var; vars[69] is set from random(7) plus 7 only
                    // after this reset, so it keeps its value.
                    tileMetadata = new int[100];
                    tileMetadata[69] = randomModuloTildeSlash(7) + 7;
                    break;
                case 19:
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(animFrameIndex, 7);
                    pushByte(hitboxOffsets, 18);
                    break;
            }
            applyToSlots(0, 0, 0);
        }
        else if(getBestLevel(1, 0) >= 1)            {
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(animFrameIndex, 7);
            pushByte(hitboxOffsets, 18);
            applyToSlots(1, 0 ,0);
        }
    }

    /**
     * Shares the exit sequence of handleMainAction for slot 1; only the loadStage order differs.
     */
    private void handleBackToMenu(int input)                {
        if(getBestLevel(1, 0) >= 1)
        {
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(hitboxOffsets, 18);
            pushByte(animFrameIndex, 7);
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
        if(weaponIndex > 0)
        {
            if(getSlotLevel(input) >= 1)
            {
                if(tileMetadata[17] >= tileMetadata[18])
                    weaponIndex = 0;
                equipItem(input, 0);
            }
        }
        else
        {
            int altIdx = 0;
            int oldIdx = 0;
            if(getBestLevel(0, 0) >= 1)
            {
                if(enemyIds.length > 0)
                {
                    // The upgradeCosts row is read from its end. The last element is compared with
                    // gold, length-3 caps equipSlots[altIdx + 2], and length-4 replaces
                    // equipSlots[altIdx] when it is 0 or more.
                    oldIdx = paramTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]].length;
                    // upgradeList holds groups of 3; offset 2 gives the equipSlots index used
                    // below, and offset 0 gives the entry id restored at the end.
                    altIdx = enemyIds[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 3 + 2];
                    if(weaponIndex > 0)
                    {
                        equipItem(input, 0);
                        return;
                    }
                    else if(meetsAltRequirements(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]))
                    {
                        // For example, with a price of 500 and gold of 600 the cost is paid; with
                        // gold of 400 the branch sets popupState 3.
                        if(paramTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]][oldIdx - 1] <= player.money[0])
                        {
                            payAltCost(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]);
                            if(altIdx >= 0)
                            {
                                // Below the cap the level rises by one; for example, level 2 with
                                // a cap of 3 becomes 3, showing popup 1 with timer length 10 and
                                // count 7.
                                if(objectiveTextUnused[altIdx + 2] < paramTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]][oldIdx - 3])
                                {
                                    objectiveTextUnused[altIdx + 2]++;
                                    weaponIndex = 1;
                                    setAnimationTimer(10, 7);
                                }
                                else
                                {
                                    // At the cap, a non-negative length-4 value replaces the item
                                    // and resets its level to 1; a negative value shows popup 5
                                    // instead.
                                    if(paramTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]][oldIdx - 4] >= 0)
                                    {
                                        objectiveTextUnused[altIdx] = (short)paramTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]][oldIdx - 4];
                                        objectiveTextUnused[altIdx + 2] = 1;
                                        weaponIndex = 1;
                                        setAnimationTimer(10, 7);
                                    }
                                    else
                                        weaponIndex = 5;
                                }
                            }
                        }
                        else
                            weaponIndex = 3;
                    }
                    else
                        weaponIndex = 4;
                    // The list is rebuilt after every attempt, and the selected entry's id is
                    // refreshed from upgradeList offset 0.
                    buildSpecialList(selectedSkill);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = this.enemyIds[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 3];
                }
                applyToSlots(0, 0, 0);
            }
            else if(getBestLevel(1, 0) >= 1)
            {
                // Leaving recomputes equipment and stats before saving, so the saved player data
                // matches them.
                clearUnitSlots(0, 0, 1, 1);
                applyEquipment();
                computeStats(player);
                savePlayerData();
                selectedSkill = 0;
                resetCounters();
                resetAllCooldowns();
                pushByte(hitboxOffsets, 33);
                applyRoll(31,charmIds);
                applyToSlots(1,0,0);
            }
            else if(getBestLevel(7, 0) >= 1)
            {
                armorIndex = armorIndex == 0 ? 1 : 0;
                applyToSlots(7, 0,0);
            }
        }
    }

    /**
     * Restarts the popup timer. vars[17] counts up toward the length in vars[18], and vars[19]
     * counts toward vars[20].
     */
    private void setAnimationTimer(int length, int count)      {
        tileMetadata[18] = length;
        tileMetadata[17] = 0;
        tileMetadata[20] = count;
        tileMetadata[19] = 0;
    }

    /**
     * True when one more of item id cannot be stored: the inventory (id, count, type records,
     * stacks of up to 99) holds no type-1 stack of id below 99 and no free record, so the
     * addToSlots call of a purchase would store nothing.
     */
    private boolean isInventoryFull(int id)
    {
        for(int i = 0; i < objectiveTextUnused.length; i += 3)
        {
            if(objectiveTextUnused[i + 1] == 0)
                return false;
            if(objectiveTextUnused[i] == id && objectiveTextUnused[i + 2] == 1 && objectiveTextUnused[i + 1] < 99)
                return false;
        }
        return true;
    }

    /**
     * Leaves the shop: every menu cursor and list view goes back to its first entry, as the other
     * screens reset them when they are left.
     */
    private void closeShop()
    {
        clearUnitSlots(0, 0, 1, 1);
        selectedSkill = 0;
        resetCounters();
        resetAllCooldowns();
    }

    /**
     * Unlike the other handlers, this one acts only when getBestLevel returns exactly 1. Case 36
     * opens the equipment screen on its first entry, and case 37 opens the shop with the first
     * shopItems id selected.
     */
    private void handleEquipAction(int input) {
        if (getBestLevel(0, 0) == 1) {
            switch (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]) {
                case 36:
                    selectedSkill = 0;
                    skillLevels[selectedSkill] = 0;
                    pushByte(animFrameIndex, 4);
                    pushByte(hitboxOffsets, 46);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = objectiveTextUnused[0];
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                    initActor(this.cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setPosition(this.attackFrames[0][skillLevels[0]], 0, 0, 9, 3);
                    tileMetadata[60] = (240 - 80);
                    // equipSlots holds groups of 3 (id, count, third value). The item name from
                    // itemNames[id][1] is shown only when the count is positive, and the text is
                    // empty otherwise.
                    if (objectiveTextUnused[skillCooldownTable[0][skillLevels[0]][2] * 3 + 1] > 0) {
                        currentMessage = (helpText[objectiveTextUnused[skillCooldownTable[0][skillLevels[0]][2] * 3]][1]);
                    }
                    else
                    {
                        currentMessage = ("");
                    }
                    break;
                case 37:
                    keyRepeatCounter[0] = keyRepeatCounter[1];
                    buildEntryList(1);
                    selectedSkill = 0;
                    skillLevels[selectedSkill] = 0;

                    initAttackCosts();
                    pushByte(animFrameIndex, 4);
                    pushByte(hitboxOffsets, 32);
                    // 240 - 80 gives 160, the same value used by case 36.
                    tileMetadata[60] = (240 - 80);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = damageTable[0];
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                    // shopItems holds (id, price) pairs; entry 0 takes the first id, shopItems[0].
                    currentMessage = helpText[damageTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 2]][1];
                    setPosition(this.attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 5);
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                    break;
            }
            applyToSlots(0, 0, 0);
        } else if (getBestLevel(1, 0) == 1) {
            pushByte(animFrameIndex, 7);
            pushByte(hitboxOffsets, 18);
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
        if(weaponIndex > 0)
        {
            if(getSlotLevel(input) >= 1)
            {
                weaponIndex = 0;
                equipItem(input, 0);
            }
        }
        else
        {
            // unit price of the selected shop item
            costNum = damageTable[skillCooldownTable[selectedSkill][0][2] * 2 + 1];
            // A negative stored price is used as its magnitude, so -50 costs 50.
            if(costNum < 0)
                costNum = -damageTable[skillCooldownTable[selectedSkill][0][2] * 2 + 1];
            if(getBestLevel(0, 0) >= 1)
            {
                if(skillLevels[selectedSkill] == 0)
                {
                    // Gold is checked against a single unit before moving to quantity choice.
                    if(player.money[0] < costNum)
                        weaponIndex = 1;
                    else
                    {
                        skillLevels[selectedSkill]++;
                        // The quantity starts at 1 each time the item step is confirmed.
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 1;
                        result = true;
                    }
                }
                else if(skillLevels[selectedSkill] == 1)
                {
                    if(isInventoryFull(damageTable[skillCooldownTable[selectedSkill][0][2] * 2 + 0]))	  {
                        weaponIndex = 3;
                    }
                    else
                    {
                        // The total cost is quantity times unit price; for example, 3 × 50 = 150
                        // fails with gold of 120 and succeeds with gold of 200, leaving 50.
                        if(player.money[0] < skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] * costNum)
                        {
                            weaponIndex = 1;
                        }
                        else
                        {
                            player.money[0] -= skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] * costNum;
                            // Clamps gold at 0 after the deduction.
                            if(player.money[0] < 0)
                                player.money[0] = 0;
                            // Adds the bought quantity of the item into equipSlots, with groups of
                            // 3 and a cap of 99, then compacts the slots.
                            addToSlots(damageTable[skillCooldownTable[selectedSkill][0][2] * 2], skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0], 99, 1, -1, null, objectiveTextUnused, 3);
                            compactSlots(objectiveTextUnused, 99, 1, 3);
                            if(altIdx > 0)
                            {
                                addToSlots(damageTable[skillCooldownTable[selectedSkill][0][2] * 2], altIdx, 99, 1, -1, null, objectiveTextUnused, 3);
                                compactSlots(objectiveTextUnused, 99, 1, 3);
                                skillLevels[selectedSkill] = 0;
                                weaponIndex = 4;
                            }
                            else
                            {
                                skillLevels[selectedSkill] = 0;
                                weaponIndex = 2;
                            }
                            markUsedRows();
                            result = true;
                            // Ids up to 32 also rebuild the entry list, from entryBase - 58.
                            if(damageTable[skillCooldownTable[selectedSkill][0][2] * 2] <= 32)
                                buildEntryList(activeNpcIndex - (59 - 1));
                        }
                    }

                }
                applyToSlots(0, 0, 0);
            }
            else if(getBestLevel(1, 0) >= 1)
            {
                // Back from the quantity step returns to item choice. Back from item choice closes
                // the shop, recomputes equipment and stats, saves, and restarts the stage music.
                if(skillLevels[selectedSkill] > 0)
                    skillLevels[selectedSkill]--;
                else if(skillLevels[selectedSkill] == 0)
                {
                    closeShop();
                    applyEquipment();
                    computeStats(player);
                    savePlayerData();
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 7);
                }
                result = true;
                applyToSlots(1, 0, 0);
            }

            // The sprite is refreshed for the new cursor step: argument 2 for item choice, as when
            // the shop opens in handleEquipAction, and 1 for the quantity step.
            if(result)
            {
                if(skillLevels[selectedSkill] == 0)
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                else if(skillLevels[selectedSkill] == 1)
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 1, -1, 0, -1, -1, 0, 1);
            }
        }
    }
}
