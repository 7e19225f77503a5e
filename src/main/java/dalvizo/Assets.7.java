/*
 * Menu and screen-state handlers for the game state inherited from FrameData. Each handler checks
 * getBestLevel for one input index (0, 1, 5, 6 or 7), acts on it, and then passes that index to
 * applyToSlots. They share a few values: weaponIndex (0 idle, 1 to 5 sub-states whose meaning
 * depends on the screen, 99 a two-way prompt), the level2 choice, the per-tab skillLevels and
 * skillCooldownTable arrays, and the tileMetadata array. Together they cover stage selection,
 * setting up kill statistics before a stage, the return to the home frame after a round, and paid
 * card level-ups, evolutions and attribute upgrades. Whenever weaponIndex ends above zero, the
 * handled key is cleared through equipItem(key, 0), so a prompt is not dismissed by the same press.
 */
package dalvizo;

import javax.microedition.lcdui.Image;

/**
 * Adds only two image fields; everything else these methods touch, including the level2 choice
 * (the answer to a two-way prompt: 1 carries on with the action, 0 backs out), is declared in
 * another part of the class or inherited.
 */
public class Assets extends FrameData
{
    /**
     * Six slots, each null until something assigns an Image to it.
     */
    public Image[] images = new Image[6];
    public Image background2 = null;

    /**
     * Runs only when getBestLevel reports index 0 or 1 at level 1 or more. The full rebuild of the
     * home scene happens only while weaponIndex is 2. In every case where the outer check passes,
     * indices 1 and 0 are both handed to applyToSlots.
     */
    private void resetToMenu(int versionno)
    {
        if (getBestLevel(0, 0) >= 1 || getBestLevel(1, 0) >= 1)
        {
            if (weaponIndex == 2)
            {
                //set start frame
                targetRoom = 0;
                nextTab = 0;
                keyRepeatCounter[0] = 0;
                weaponIndex = 0;
                // The offset 280/80 is the home view position; starting a stage in updateMenuState
                // sets 120/80 instead.
                playerPosition[0] = 280;
                playerPosition[1] = 80;
                clearAllSlots();
                clearSlots(1);
                //set skin state
                player.team = 2;
                // Clears the same counters and states as the home reset in finishRound. This path
                // also sets team 2 and flags[6] to true, which finishRound does not.
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.flags[7] = false;
                player.flags[9] = false;
                player.flags[5] = false;
                player.flags[6] = true;
                // Replaced by a fresh six-entry array of zeros, not cleared in place.
                player.stats = new int[6];
                isShopOpen = false;
                isSkillMenuOpen = false;
                // Set to an empty array rather than null, so the kill tally loop in
                // updateMenuState runs zero times instead of failing on equipmentSlots.length.
                equipmentSlots = new int[0];
                // Slot 0 is restored from slot 1, and needsRedraw makes the player be drawn again
                // with it.
                player.maxVelocity[0] = player.maxVelocity[1];
                player.visible2 = true;
                pushByte(player.directionBytes, 1);
                player.stepIndex = 0; //current command
                optionLabels = null;
                // Frames 18 and 22 are the same pair set when a round ends normally and when a
                // stage starts.
                pushByte(hitboxOffsets, 18);
                pushByte(animFrameIndex, 22);
                // Runs after the states and status bits above are cleared, so the stats it
                // computes use the reset values.
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                tileMetadata[11] = 0;
                tileMetadata[41] = 0;
                tileMetadata[47] = -1;
            }
            // Runs whether or not weaponIndex was 2, as long as index 0 or 1 was reported.
            applyToSlots(1, 0, 0);
            applyToSlots(0, 0, 0);
        }
    }

    /**
     * Moves a round-end sequence forward by one step per call while index 0 is reported. State 2
     * waits until menuCursors[1] reaches menuCursors[5], state 3 goes to 4 on the next call, and
     * state 4 commits any loot, resets the player and returns to the home frame.
     */
    private void finishRound(int versionno)
    {
        if (getBestLevel(0, 0) >= 1)
        {
            if (weaponIndex == 2)
            {
                // For example, menuCursors[1] = 5 and menuCursors[5] = 5 moves to state 3;
                // menuCursors[1] = 4 leaves the state at 2.
                if (menuCursors[1] >= menuCursors[5])
                {
                    weaponIndex = 3;
                }
            }
            else if (weaponIndex == 3)
            {
                weaponIndex = 4;
            }
            else if (weaponIndex == 4)
            {
                if (isShopOpen)
                {
                    // colOffsets holds one group of three ints per item, and only the first two
                    // ints of each group are stored. A length of 6 stores two items, from j = 0 and
                    // j = 3. Each group start must have a following entry, or j + 1 goes past the
                    // end.
                    for (int j = 0; j < colOffsets.length; j += 3)
                    {
                        addToSlots(colOffsets[j], colOffsets[j + 1], 99, 1, -1, null, objectiveTextUnused, 3);
                    }
                    // Sorted once after all inserts. The stride 3 matches the row width that
                    // addToSlots writes into objectiveTextUnused.
                    compactSlots(objectiveTextUnused, 99, -1, 3);
                    // Health is applied and rows are marked before both saves, so the saved game
                    // and player data already include the loot.
                    changeHealth(frameCounter);
                    markUsedRows();
                    saveGameData();
                    savePlayerData();
                }
                // Everything from here on runs on every state-4 call, whether loot was pending or
                // not.
                targetRoom = 0;
                nextTab = 0;
                weaponIndex = 0;
                playerPosition[0] = 280;
                playerPosition[1] = 80;
                keyRepeatCounter[0] = 0;
                //*********RESET GUI********//
                clearAllSlots();
                clearSlots(1);
                //set skin state
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.flags[7] = false;
                player.flags[9] = false;
                player.flags[5] = false;
                // Unlike resetToMenu, this path also clears the vertical speed (level) but leaves
                // team and flags[6] as they were.
                player.level = 0;
                //RESET STATUS TABLE
                player.stats = new int[6];
                isShopOpen = false;
                isSkillMenuOpen = false;
                equipmentSlots = new int[0];
                player.maxVelocity[0] = player.maxVelocity[1];
                player.visible2 = true;
                pushByte(player.directionBytes, 1);
                player.stepIndex = 0; //current command
                optionLabels = null;
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                // tileMetadata[76] is 0 for a normal stage and 1 for a bonus stage, as set in
                // confirmSelection. The event therefore fires only for normal stage 7 with
                // tileMetadata[73] still 0, and only when sumFirstColumn reports every mission in
                // weaponStats as cleared.
                if (tileMetadata[76] < 1 && currentMapId == 7 && tileMetadata[73] == 0 && sumFirstColumn(weaponStats) >= weaponStats.length)
                {
                    // Flags 69 to 72 are written before loadAnimations and loadImages, so the event
                    // sees them when it begins.
                    tileMetadata[71] = 345;
                    tileMetadata[72] = 1;
                    tileMetadata[70] = 1;
                    tileMetadata[69] = 0;
                    loadAnimations(47);
                    loadImages(47);
                    // The event path shows command frame 15 in place of the usual 22.
                    pushByte(animFrameIndex, 15);
                    pushByte(hitboxOffsets, 18);
                }
                else
                {
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 22);
                }
            }
            // Only index 0 is handed on here, because index 0 is the only input this method
            // responds to.
            applyToSlots(0, 0, 0);
        }
    }

    /**
     * Advances menu states on index 0 (carry on) and index 1 (back out). It then lets input 5 or 6
     * flip level2 while a prompt state is open, and clears the key through equipItem whenever
     * weaponIndex is above zero afterwards.
     */
    private void updateMenuState(int versionno)
    {
        int i = 0;
        if (getBestLevel(0, 0) >= 1)
        {
            if (weaponIndex == 0)
            {
                // At depth 1, a selected entry (cursor value 0 or more) opens prompt state 1 with
                // the answer preset to carry on.
                if (skillLevels[selectedSkill] == 1)
                {
                    if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] >= 0)
                    {
                        weaponIndex = 1;
                        level2 = 1;
                    }
                }
                else if (skillLevels[selectedSkill] == 2)
                {
                    updateCardSelection(versionno);
                }
                else if (skillLevels[selectedSkill] == 3)
                {
                    updateCardSelection(versionno);
                }
            }
            else if (weaponIndex == 1)
            {
                if (level2 == 1)
                {
                    // Either collection returning a positive count opens prompt 99 with level2 at
                    // 0. Otherwise state 4 is set, and on the next call state 4 starts the stage.
                    if (collectSlotsTypeZero() > 0)
                    {
                        weaponIndex = 99;
                        level2 = 0;
                    }
                    else if (collectSlotsTypeTwo() > 0)
                    {
                        weaponIndex = 99;
                        level2 = 0;
                    }
                    else
                    {
                        weaponIndex = 4;
                        skillLevels[selectedSkill] = 1;
                    }
                }
                else
                {
                    // Here weaponIndex is 1, so the decrement returns it to 0.
                    weaponIndex--;
                }
            }
            else if (weaponIndex == 2)
            {
                if (level2 == 1)
                {
                    updateCardSelection(versionno);
                    if (collectSlotsTypeTwo() > 0)
                    {
                        weaponIndex = 0;
                        skillLevels[selectedSkill] = 3;
                        // Moves the cursor to depth 3, sets its value to paletteIndices[0] and its
                        // list index to 0, then shows the tip and list style. The same steps appear
                        // in state 99 and in the index-1 branch.
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = paletteIndices[0];
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                        initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                        setPosition(attackFrames[0][skillLevels[0]], 0, 0, 9, 1);
                    }
                    else
                    {
                        weaponIndex = 4;
                        skillLevels[selectedSkill] = 1;
                    }
                }
                else
                {
                    weaponIndex = 0;
                    skillLevels[selectedSkill] = 2;
                }
            }
            else if (weaponIndex == 3)
            {
                if (level2 == 1)
                {
                    updateCardSelection(versionno);
                    weaponIndex = 4;
                    skillLevels[selectedSkill] = 1;
                }
                else
                {
                    weaponIndex = 0;
                    skillLevels[selectedSkill] = 3;
                }
            }
            else if (weaponIndex == 4)
            {
                // Both indices stay at -1 until confirmSelection picks a stage, so state 4 only
                // clears itself until then.
                if (currentMapId >= 0 && lastMapId >= 0)
                {
                    //SET SKIN
                    targetRoom = hitCounter;
                    // nextTab is set before the itemColumns and itemSlots lookups below,
                    // because they index by it.
                    nextTab = killCount;
                    playerPosition[0] = 120;
                    playerPosition[1] = 80;
                    tileMetadata[44] = 1;
                    keyRepeatCounter[0] = 0;

                    player.team = 1;
                    tileMetadata[21] = 1;
                    tileMetadata[51] = 0;
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 22);
                    //计算杀敌情况
                    lineOffsets = new int[itemColumns[nextTab][0] * 6];
                    for (int j = 0; j < lineOffsets.length; j += 6)
                    {
                        if (indexOfByte((byte)(j / 6), itemSlots[nextTab]) < 0)
                        {
                            lineOffsets[j + 5] = itemColumns[nextTab][2];
                        }
                    }
                    int sizeno = 0;
                    // Records in equipmentSlots are maxWeaponLevel ints apart: the type is at +0
                    // and the count at +1. sizeno restarts for every record, so each record hands
                    // out its own remainder.
                    for (int j = 0; j < equipmentSlots.length; j += maxWeaponLevel)
                    {
                        int size = equipmentSlots[j + 1] % itemColumns[nextTab][1];
                        sizeno = 0;
                        for (int k = 0; k < lineOffsets.length; k += 6)
                        {
                            // Only record types 5 to 9 count, and they map to slots 0 to 4 of each
                            // entry. As in the loop above, only entries missing from itemSlots
                            // are touched.
                            if (equipmentSlots[j] >= 5 && equipmentSlots[j] <= 9 && indexOfByte((byte)(k / 6), itemSlots[nextTab]) < 0)
                            {
                                // spread the logged count evenly, handing out the remainder one by one
                                lineOffsets[k + (equipmentSlots[j] - 5)] = (equipmentSlots[j + 1] << 1) / itemColumns[nextTab][1];
                                if (sizeno < size)
                                {
                                    // Worked case: type 7, count 7 and divisor 3 give size = 1 and
                                    // a base of 14 / 3 = 4. Slot 2 becomes 4 in every eligible
                                    // entry, and the first eligible entry gets 5.
                                    lineOffsets[k + (equipmentSlots[j] - 5)]++;
                                    sizeno++;
                                }
                            }
                        }
                    }
                    //kill information
                    for (int j = 0; j < mapNames.length; j++)
                    {
                        // mapNames and each of its entries must be non-null here. Entries that
                        // equal the fixed text literal exactly become empty strings.
                        if (mapNames[j].equals("\u672c\u6b21\u6740\u6b7b\u6570\u91cf: 0"))
                        {
                            mapNames[j] = "";
                        }
                    }
                }
                // The state is cleared even when no stage was selected.
                weaponIndex = 0;
            }
            else if (weaponIndex == 99)
            {
                // Answer 0 jumps to state 4 at depth 1. Answer 1 goes one level deeper and seeds
                // that level's cursor from paletteIndices[0].
                if (level2 == 0)
                {
                    weaponIndex = 4;
                    skillLevels[selectedSkill] = 1;
                }
                else
                {
                    weaponIndex = 0;
                    skillLevels[selectedSkill]++;
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = paletteIndices[0];
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                    initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setPosition(attackFrames[0][skillLevels[0]], 0, 0, 9, 1);
                }
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            // While tileMetadata[43] is above zero, index 1 changes nothing here, but it is still
            // passed to applyToSlots.
            if (tileMetadata[43] <= 0)
            {
                if (weaponIndex == 0)
                {
                    if (skillLevels[selectedSkill] == 3)
                    {
                        weaponIndex = 4;
                        skillLevels[selectedSkill] = 1;
                    }
                    else if (skillLevels[selectedSkill] == 2)
                    {
                        if (collectSlotsTypeTwo() > 0)
                        {
                            weaponIndex = 0;
                            skillLevels[selectedSkill] = 3;
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = paletteIndices[0];
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                            initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                            setPosition(attackFrames[0][skillLevels[0]], 0, 0, 9, 1);
                        }
                        else
                        {
                            weaponIndex = 4;
                            skillLevels[selectedSkill] = 1;
                        }
                    }
                    else if (selectedSkill == 0 && skillLevels[selectedSkill] == 1)
                    {
                        // Leaves the mission view on tab 0. lastMapId goes back to -1, and
                        // hitboxOffsets is set to the frame number stored in its own element 1. The
                        // depth drops to 0, and the stage results and battle log are dropped.
                        lastMapId = -1;
                        pushByte(hitboxOffsets, hitboxOffsets[1]);
                        skillLevels[selectedSkill]--;
                        mapNames = null;
                        equipmentSlots = new int[0];
                    }
                }
                else if (weaponIndex == 1)
                {
                    weaponIndex = 0;
                }
                else if (weaponIndex == 99)
                {
                    weaponIndex = 4;
                    skillLevels[selectedSkill] = 1;
                }
            }
            applyToSlots(1, 0, 0);
        }
        // The flip happens once even when both 5 and 6 are reported, because the check uses OR.
        if (weaponIndex == 1 || weaponIndex == 2 || weaponIndex == 3 || weaponIndex == 99)
        {
            if (getBestLevel(5, 0) >= 1 || getBestLevel(6, 0) >= 1)
            {
                level2 = level2 == 0 ? 1 : 0;
                applyToSlots(5, 0, 0);
                applyToSlots(6, 0, 0);
            }
        }
        if (weaponIndex > 0)
        {
            equipItem(versionno, 0);
        }
    }

    /**
     * Confirms a stage choice on index 0, or leaves the scene on index 1. If a prompt is open and
     * getSlotLevel(versionno) is at least 1, the prompt is dismissed first and nothing else
     * happens.
     */
    private void confirmSelection(int versionno)
    {
        int i = 0;
        if (weaponIndex > 0 && getSlotLevel(versionno) >= 1)
        {
            weaponIndex = 0;
            equipItem(versionno, 0);
            return;
        }
        if (getBestLevel(0, 0) >= 1)
        {
            if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] >= 0)
            {
                // values below 100 are normal stages, the rest bonus stages
                if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] < 100)
                {
                    // A normal stage n opens only when unlockedTiers[n + 1] is positive and
                    // enemyBehaviors[n + 1] is fully cleared or empty. For example, cursor 3 checks
                    // unlockedTiers[4] and enemyBehaviors[4]. Failing either check sets state 1.
                    if (unlockedTiers[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] + 1] > 0 && (sumFirstColumn(enemyBehaviors[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] + 1]) >= enemyBehaviors[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] + 1].length || enemyBehaviors[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] + 1].length == 0))
                    {
                        tileMetadata[76] = 0;
                        currentMapId = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                        weaponStats = frameTables[currentMapId];
                        itemNames2 = questTitles;
                        weaponIndex = 0;
                    }
                    else
                    {
                        weaponIndex = 1;
                    }
                }
                else
                {
                    tileMetadata[76] = 1;
                    // Cursor values of 100 and up select bonus stages; for example, 102 gives
                    // currentMapId 2 with enemyBehaviors[2] and tipText.
                    currentMapId = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] - 100;
                    weaponStats = enemyBehaviors[currentMapId];
                    itemNames2 = tipText;
                    weaponIndex = 0;
                }
                // Shared setup for both stage kinds. It starts at mission 0 one level deeper,
                // shows frame 27 and reads mission info for the first entry.
                if (weaponIndex == 0)
                {
                    lastMapId = 0;
                    skillLevels[selectedSkill]++;
                    pushByte(hitboxOffsets, 27);
                    pushInt(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]], 0);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                    // The list index was just zeroed, so both calls describe the first mission of
                    // the chosen stage.
                    readAwardIndex(8, weaponStats[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]]);
                    loadStage(currentMapId, skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]);
                    tileMetadata[24] = 0;
                    tileMetadata[25] = 6;
                }
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            if (tileMetadata[43] <= 0)
            {
                // Leaving resets currentMapId and lastMapId to -1, which stops state 4 in
                // updateMenuState from starting a stage.
                loadSound(areaMusicIndex[stageIndex], -1, 0);
                pushByte(animFrameIndex, 7);
                pushByte(hitboxOffsets, 18);
                currentMapId = -1;
                lastMapId = -1;
            }
            applyToSlots(1, 0, 0);
        }
    }

    /**
     * Acts on the option under the cursor on index 0, or leaves the scene on index 1. An open
     * prompt (states 1 to 98, not 99) is dismissed first when getSlotLevel(versionno) is at least
     * 1.
     */
    private void handleOptionAction(int versionno)
    {
        if (weaponIndex > 0 && weaponIndex < 99 && getSlotLevel(versionno) >= 1)
        {
            weaponIndex = 0;
            equipItem(versionno, 0);
            return;
        }
        if (getBestLevel(0, 0) >= 1)
        {
            switch (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0])
            {
                case 28: //exit
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 7);
                    break;
                case 29:
                    // When tileMetadata 43, 41 and 89 hold 3, 2 and a certain step value, the
                    // option only opens a message state instead of its screen. Cases 30 and 31
                    // check other step values.
                    if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 1)
                    {
                        weaponIndex = 1;
                    }
                    else
                    {
                        pushByte(hitboxOffsets, 34);
                        // Gives every tab's depth-0 list style (1, 3); the inner loop repeats the
                        // same call once per depth.
                        for (int j = 0; j < skillCooldownTable.length; j++)
                        {
                            for (int k = 0; k < skillCooldownTable[j].length; k++)
                            {
                                setPosition(attackFrames[j][0], 0, 0, 1, 3);
                            }
                        }
                        buildVisibleEntries(selectedSkill);
                        if (shopItems.length > 0)
                        {
                            // The old list index picks the entry before the index is reset to 0 on
                            // the next line.
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = shopItems[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]];
                        }
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0; //index
                        armorIndex = 0;
                    }
                    break;
                case 30:
                    if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 3)
                    {
                        weaponIndex = 2;
                    }
                    else if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 4)
                    {
                        weaponIndex = 4;
                    }
                    else
                    {
                        pushByte(hitboxOffsets, 35);
                        for (int j = 0; j < skillLevels.length; j++)
                        {
                            setPosition(attackFrames[j][skillLevels[j]], 0, 0, 1, 3);
                        }
                        // List 0 is built, but shopItems then takes levelLayouts[selectedSkill].
                        buildListFor(0);
                        shopItems = levelLayouts[selectedSkill];
                        if (shopItems.length > 0)
                        {
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = shopItems[0];
                        }
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                        armorIndex = 0;
                    }
                    break;
                case 31:
                    if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 1)
                    {
                        weaponIndex = 1;
                    }
                    else if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 3)
                    {
                        weaponIndex = 2;
                    }
                    else if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 4)
                    {
                        weaponIndex = 4;
                    }
                    else
                    {
                        pushByte(hitboxOffsets, 36);
                        setPosition(attackFrames[0][skillLevels[0]], 0, 0, 1, 4);
                        // The first special entry, if any, becomes the cursor value with index 0.
                        buildSpecialList(selectedSkill);
                        if (enemyIds.length > 0)
                        {
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = enemyIds[0];
                        }
                        skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0; //index
                        armorIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            // Index 1 always leaves to areaMusicIndex[stageIndex], with no tileMetadata[43] check.
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(hitboxOffsets, 18);
            pushByte(animFrameIndex, 7);
            applyToSlots(1, 0, 0);
        }
    }

    /**
     * Handles the main screen actions. With a prompt open, it only dismisses it. Index 1 backs up
     * one depth or leaves the screen after saving. Index 0 runs the paid actions of tab 0 (card
     * level-up, evolution, skill change) and tab 1 (attribute upgrade). Index 7 toggles
     * armorIndex.
     */
    private void handleBackInput(int versionno)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i = 0;
        if (weaponIndex > 0 && weaponIndex < 99)
        {
            if (getSlotLevel(versionno) >= 1)
            {
                // Returns without changing weaponIndex, so the message stays up until
                // tileMetadata[17] reaches tileMetadata[18].
                if (tileMetadata[17] < tileMetadata[18])
                {
                    return; //间隔避免误操作
                }
                weaponIndex = 0;
                if (tileMetadata[43] == 3 && tileMetadata[41] == 3)
                {
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 7);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                }
                else if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 5)
                {
                    // Clearing tileMetadata 41 and 43 here ends the special flag case before the
                    // scene is left.
                    tileMetadata[41] = 0;
                    tileMetadata[43] = 0;
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(hitboxOffsets, 18);
                    pushByte(animFrameIndex, 7);
                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                }
                equipItem(versionno, 0);
            }
            // Every state from 1 to 98 returns here, dismissed or not, so no other input is
            // handled while one is open.
            return;
        }
        if (weaponIndex == 99)
        {
            if (getBestLevel(5, 0) >= 1 || getBestLevel(6, 0) >= 1)
            {
                // Only index 5 is handed to applyToSlots on this path.
                level2 = level2 == 0 ? 1 : 0;
                applyToSlots(5, 0, 0);
            }
        }
        if (getBestLevel(1, 0) >= 1)
        {
            if (weaponIndex <= 0)
            {
                if (skillLevels[selectedSkill] > 0)
                {
                    // Going back to depth 1 on tab 1 rebuilds the sub-entries of the row picked at
                    // depth 0. Rows are seven ints wide, so row 2 starts at offset 14.
                    skillLevels[selectedSkill]--;
                    armorIndex = 0;
                    if (skillLevels[selectedSkill] == 1)
                    {
                        if (selectedSkill == 1)
                        {
                            buildVisibleEntries(selectedSkill);
                            loadSubEntries(skillCooldownTable[selectedSkill][0][2] * 7);
                        }
                    }
                    else if (skillLevels[selectedSkill] == 0)
                    {
                        buildVisibleEntries(selectedSkill);
                    }
                }
                else
                {
                    // && binds tighter than ||, so leaving is allowed when tileMetadata[43] is 0 or
                    // below, or when 43, 41 and 89 are 3, 2 and anything but 2.
                    if (tileMetadata[43] <= 0 || tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] != 2)
                    {
                        //CLEAN UP
                        shopItems = null;
                        // Player stats, maximum stamina, equipment and final stats are recomputed
                        // in this order before saving; the same chain follows each paid change
                        // below.
                        applyPlayerStats();
                        computeMaxStamina();
                        applyEquipment();
                        computeStats(player);
                        //SAVE
                        if (tileMetadata[41] <= 0)
                        {
                            // The save is skipped while tileMetadata[41] is above zero.
                            savePlayerData();
                        }
                        clearUnitSlots(0, 0, 1, 1);
                        selectedSkill = 0;
                        resetCounters();
                        resetAllCooldowns();
                        pushByte(hitboxOffsets, 33);
                        applyRoll(29, charmIds);
                    }
                    equipItem(versionno, 0);
                }
            }
            else
            {
                // Only state 99 reaches this point, because states 1 to 98 returned earlier; index
                // 1 closes the prompt.
                weaponIndex = 0;
            }
            applyToSlots(1, 0, 0);
        }
        else if (getBestLevel(0, 0) >= 1)
        {
            switch (selectedSkill)
            {
                case 0:
                    if (tileMetadata[43] == 3 && tileMetadata[41] == 2 && tileMetadata[89] == 4)
                    {
                        weaponIndex = 4;
                    }
                    else if (shopItems.length > 0)
                    {
                        if (skillLevels[selectedSkill] == 0)
                        {
                            // List index 0 is the player's own card. For any other index i,
                            // shopItems[i * 7 + 2] is that card's row offset in paletteIndices,
                            // with the type at +0 and the level at +2. For example, i = 2 reads
                            // shopItems[16].
                            i = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2];
                            if (i == 0)
                            {
                                j = player.spawnTable[0][0];
                                k = player.spawnTable[0][2];
                            }
                            else
                            {
                                j = paletteIndices[shopItems[i * 7 + 2] + 0];
                                k = paletteIndices[shopItems[i * 7 + 2] + 2];
                            }
                            //升级
                            if (k < 10)
                            {
                                if (meetsRequirements(j, k))
                                {
                                    // The price is the last element of attackBoxes[j][0]; for a
                                    // length of 4, that is element 3. Too little gold gives state
                                    // 3, and a failed meetsRequirements gives state 2.
                                    if (player.money[0] >= attackBoxes[j][0][attackBoxes[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            player.spawnTable[0][2]++;
                                        }
                                        else
                                        {
                                            paletteIndices[shopItems[i * 7 + 2] + 2]++;
                                        }
                                        tileMetadata[52] = 1;
                                        // In this flag case, tileMetadata[41] goes from 2 to 3, a
                                        // tip is shown and the player card's slots 3 to 5 are
                                        // zeroed.
                                        if (tileMetadata[43] == 3 && tileMetadata[41] == 2)
                                        {
                                            tileMetadata[47] = -1;
                                            tileMetadata[41]++;
                                            initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                            player.spawnTable[0][3] = 0;
                                            player.spawnTable[0][4] = 0;
                                            player.spawnTable[0][5] = 0;
                                        }
                                        applyPlayerStats();
                                        computeMaxStamina();
                                        applyEquipment();
                                        computeStats(player);
                                        player.counters[18] = 0;
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(selectedSkill);
                                        weaponIndex = 1; //升级完成
                                    }
                                    else
                                    {
                                        weaponIndex = 3;
                                    }
                                }
                                else
                                {
                                    weaponIndex = 2;
                                }
                            }
                            else if (attackBoxes[j][1][0] == -1)
                            {
                                weaponIndex = 5;
                            }
                            else
                            {
                                //进化
                                if (meetsRequirements(j, k))
                                {
                                    if (player.money[0] >= attackBoxes[j][0][attackBoxes[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            // The evolved type is taken from the fourth-from-last
                                            // element of attackBoxes[j][1] (index 2 for a length
                                            // of 6), and the level restarts at 0.
                                            player.spawnTable[0][0] = (short)attackBoxes[j][1][attackBoxes[j][1].length - 4];
                                            player.spawnTable[0][2] = 0;
                                        }
                                        else
                                        {
                                            paletteIndices[shopItems[i * 7 + 2] + 0] = (short)attackBoxes[j][1][attackBoxes[j][1].length - 4];
                                            paletteIndices[shopItems[i * 7 + 2] + 2] = 0;
                                        }
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(selectedSkill);
                                        weaponIndex = 1; //进化完成
                                    }
                                    else
                                    {
                                        weaponIndex = 3;
                                    }
                                }
                                else
                                {
                                    weaponIndex = 2;
                                }
                            }
                        }
                        else if (skillLevels[selectedSkill] == 1)
                        {
                            // The first press opens prompt 99 with level2 at 1; a second press
                            // with level2 at 1 commits.
                            if (weaponIndex == 0)
                            {
                                weaponIndex = 99;
                                level2 = 1;
                            }
                            else if (weaponIndex == 99)
                            {
                                if (level2 == 1)
                                {
                                    // itemCounts rows are seven ints wide. Slot +1 equal to 1
                                    // allows the change, above 1 sets state 3, and 0 or below sets
                                    // state 2.
                                    if (itemCounts[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1] > 0)
                                    {
                                        if (itemCounts[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1] > 1)
                                        {
                                            weaponIndex = 3;
                                        }
                                        else
                                        {
                                            //CONFIRM
                                            payCost(skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][0], skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]);
                                            //SET SKILL
                                            shopItems[skillCooldownTable[selectedSkill][0][2] * 7] = (short)skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                            // Slot 6 equal to 1 marks the row as the player's own
                                            // card. Otherwise slot 2 gives the card's offset in
                                            // paletteIndices.
                                            if (shopItems[skillCooldownTable[selectedSkill][0][2] * 7 + 6] == 1)
                                            {
                                                player.spawnTable[0][0] = (short)skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                            }
                                            else
                                            {
                                                paletteIndices[shopItems[skillCooldownTable[selectedSkill][0][2] * 7 + 2]] = (short)skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                            }
                                            weaponIndex = 1;
                                            tileMetadata[52] = 1;
                                            if (tileMetadata[43] == 3 && tileMetadata[41] == 2)
                                            {
                                                tileMetadata[47] = -1;
                                                tileMetadata[41]++;
                                                initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                                player.spawnTable[0][3] = 0;
                                                player.spawnTable[0][4] = 0;
                                                player.spawnTable[0][5] = 0;
                                            }
                                            applyPlayerStats();
                                            computeMaxStamina();
                                            applyEquipment();
                                            computeStats(player);
                                            player.counters[18] = 0;
                                            // The sorts can move rows, so the list goes back to
                                            // depth 0, is rebuilt, and the cursor jumps to the
                                            // first entry.
                                            compactSlots(paletteIndices, 1, -1, 7);
                                            compactSlots(objectiveTextUnused, 1, -1, 3);
                                            skillLevels[selectedSkill] = 0;
                                            buildVisibleEntries(selectedSkill);
                                            setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 3);
                                            if (shopItems.length > 0)
                                            {
                                                skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = shopItems[0];
                                                skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0; //index
                                            }
                                            setAnimationTimer(10, 7);
                                        }
                                    }
                                    else
                                    {
                                        weaponIndex = 2;
                                    }
                                }
                                else
                                {
                                    weaponIndex = 0;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (shopItems.length > 0)
                    {
                        if (skillLevels[selectedSkill] == 0)
                        {
                            // Loads the chosen row's sub-entries (row times 7) before going
                            // deeper, so the first sub-entry can seed the cursor.
                            loadSubEntries(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7);
                            skillLevels[selectedSkill]++;
                            setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 3);
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = pathWaypoints[0]; //index
                            skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
                        }
                        else if (skillLevels[selectedSkill] == 1)
                        {
                            // A cursor value of 0 or below opens the growth view. A positive value
                            // is an attribute to upgrade.
                            if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] <= 0)
                            {
                                //进入属性成长情况
                                skillLevels[selectedSkill]++;
                                buildVisibleEntries(selectedSkill);
                                buildUpgradeStates(skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7);
                                // The multiplication runs before the division. For example, a
                                // sub-entry of 305 reads itemCounts[2135 / 100] =
                                // itemCounts[21], and its type 305 / 100 = 3 becomes the list
                                // index.
                                skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = itemCounts[pathWaypoints[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7] * 7 / 100];
                                if (pathWaypoints[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7] / 100 < 4)
                                {
                                    setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 3);
                                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = pathWaypoints[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7] / 100;
                                }
                                else
                                {
                                    setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 1, 1, 3);
                                    skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = pathWaypoints[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7] / 100;
                                }
                            }
                            else //升级属性
                            {
                                // the value holds the attribute type in the hundreds and its level below
                                i = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                // For example, i = 205 gives type j = 2 and level l = 5. It
                                // upgrades only while 5 is below hitFrames[2].length - 1,
                                // checks requirements for 206, and charges the last element of
                                // hitFrames[2][5].
                                j = i / 100;
                                l = i % 100;
                                if (l < hitFrames[j].length - 1) //等级未达上限
                                {
                                    if (meetsUpgradeRequirements(i + 1))
                                    {
                                        if (player.money[0] < hitFrames[j][l][hitFrames[j][l].length - 1])
                                        {
                                            weaponIndex = 5;
                                        }
                                        else
                                        {
                                            setAnimationTimer(10, 7);
                                            weaponIndex = 1; //升级完成
                                            // l is reused here: it now holds the card's
                                            // paletteIndices offset, not the level.
                                            l = shopItems[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7 + 2];
                                            payUpgradeCost(i + 1);
                                            if (shopItems[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The player's card keeps attribute values in slots
                                                // 3 and up. The list index chooses the slot, so
                                                // index 1 raises cards[0][4].
                                                player.spawnTable[0][3 + skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]]++;
                                                buildVisibleEntries(selectedSkill);
                                                loadSubEntries(skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7); //再次加载数据
                                            }
                                            else
                                            {
                                                paletteIndices[l + 3 + skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]]++;
                                                buildVisibleEntries(selectedSkill);
                                                loadSubEntries(skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7); //再次加载数据
                                            }
                                            // After the sub-entries are reloaded, the view still
                                            // returns to depth 0 and the list is rebuilt.
                                            skillLevels[selectedSkill] = 0;
                                            buildVisibleEntries(selectedSkill);
                                        }
                                    }
                                    else
                                    {
                                        weaponIndex = 2;
                                    }
                                }
                                else
                                {
                                    weaponIndex = 4; //MAX LEVEL
                                }
                            }
                        }
                        else if (weaponIndex == 0)
                        {
                            weaponIndex = 99;
                            level2 = 1;
                        }
                        else if (weaponIndex == 99)
                        {
                            if (level2 == 1)
                            {
                                i = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                j = i / 100;
                                // This check compares the level against the full table length, and
                                // itemCounts rows are seven ints wide.
                                if (i % 100 < hitFrames[j].length)
                                {
                                    if (itemCounts[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1] > 0)
                                    {
                                        if (itemCounts[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 7 + 1] > 1)
                                        {
                                            weaponIndex = 5;
                                        }
                                        else
                                        {
                                            payUpgradeCost(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]);
                                            l = shopItems[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7 + 2];
                                            if (shopItems[skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The chosen value, which holds the type in the
                                                // hundreds and the level below, is written into slot
                                                // 3 plus the parent list index.
                                                player.spawnTable[0][3 + skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2]] = (short)skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                            }
                                            else
                                            {
                                                paletteIndices[l + 3 + skillCooldownTable[selectedSkill][skillLevels[selectedSkill] - 1][2]] = (short)skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0];
                                            }
                                            skillLevels[selectedSkill] = 0;
                                            buildVisibleEntries(selectedSkill);
                                            weaponIndex = 1; //升级完成
                                            setAnimationTimer(10, 7);
                                            // Step 4 of tileMetadata[89] moves to 5, and both
                                            // player and game data are saved straight away.
                                            if (tileMetadata[89] == 4)
                                            {
                                                tileMetadata[89] = 5;
                                                tileMetadata[47] = -1;
                                                tileMetadata[87] = 1;
                                                rewardSlots[0] = 0;
                                                savePlayerData();
                                                saveGameData();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        weaponIndex = 2;
                                    }
                                }
                                else
                                {
                                    weaponIndex = 4; //最高等级
                                    // The break only leaves the switch; the recompute and
                                    // applyToSlots after it still run.
                                    break;
                                }
                            }
                            else
                            {
                                weaponIndex = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs after every tab action on index 0, including ones that only opened a message,
            // so stats always match the current cards.
            applyEquipment();
            computeStats(player);
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(7, 0) >= 1)
        {
            // The filter toggles on tab 0, on tab 1 away from depth 0, and on tab 2 at depth 2;
            // anywhere else index 7 changes nothing.
            if ((selectedSkill == 0) || (selectedSkill == 1 && skillLevels[selectedSkill] != 0) || (selectedSkill == 2 && skillLevels[selectedSkill] == 2))
            {
                armorIndex = armorIndex == 0 ? 1 : 0; //filter
            }
            applyToSlots(7, 0, 0);
        }
        // With any result or prompt state set above, the key is cleared through equipItem.
        if (weaponIndex > 0)
        {
            equipItem(versionno, 0);
        }
    }
}
