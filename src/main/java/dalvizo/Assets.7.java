/*
 * Menu and screen-state handlers for the game state inherited from FrameData. Each handler checks
 * getBestLevel for one input index (0, 1, 5, 6 or 7), acts on it, and then passes that index to
 * applyToSlots. They share a few values: menuState (0 idle, 1 to 5 sub-states whose meaning
 * depends on the screen, 99 a two-way prompt), the level2 choice, the per-tab menuDepth and
 * cursors arrays, and the flags array. Together they cover stage selection, setting up kill
 * statistics before a stage, the return to the home frame after a round, and paid card level-ups,
 * evolutions and attribute upgrades. Whenever menuState ends above zero, refreshMenu is called.
 */
package dalvizo;

import javax.microedition.lcdui.Image;

/**
 * Adds only the level2 choice and two image fields; everything else these methods touch is
 * inherited.
 */
public class Assets extends FrameData
{
    /**
     * The answer to a two-way prompt, always 0 or 1. It is set to 1 when a prompt opens and
     * flipped by input 5 or 6 while menuState is 1, 2, 3 or 99. A value of 1 takes the branch that
     * carries on with the action, and 0 takes the branch that backs out.
     */
    int level2 = 1;
    /**
     * Six slots, each null until something assigns an Image to it.
     */
    public Image[] images = new Image[6];
    public Image background2 = null;

    /**
     * Runs only when getBestLevel reports index 0 or 1 at level 1 or more. The full rebuild of the
     * home scene happens only while menuState is 2. In every case where the outer check passes,
     * indices 1 and 0 are both handed to applyToSlots.
     */
    private void resetToMenu(int versionno)
    {
        if (getBestLevel(0, 0) >= 1 || getBestLevel(1, 0) >= 1)
        {
            if (menuState == 2)
            {
                //set start frame
                sceneImage = 0;
                sceneLevel = 0;
                moveState[0] = 0;
                menuState = 0;
                // The offset 280/80 is the home view position; starting a stage in updateMenuState
                // sets 120/80 instead.
                viewOffset[0] = 280;
                viewOffset[1] = 80;
                resetView();
                setViewMode(1);
                //set skin state
                player.skin = 2;
                // Clears the same counters and states as the home reset in finishRound. This path
                // also sets skin 2 and states[6] to true, which finishRound does not.
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.states[7] = false;
                player.states[9] = false;
                player.states[5] = false;
                player.states[6] = true;
                // Replaced by a fresh six-entry array of zeros, not cleared in place.
                player.statusBits = new int[6];
                lootPending = false;
                battleActive = false;
                // Set to an empty array rather than null, so the kill tally loop in
                // updateMenuState runs zero times instead of failing on battleLog.length.
                battleLog = new int[0];
                // Slot 0 is restored from slot 1, and needsRedraw makes the player be drawn again
                // with it.
                player.frameSet[0] = player.frameSet[1];
                player.needsRedraw = true;
                setFrame(player.attackFrames, 1);
                player.commandIndex = 0; //current command
                nameList = null;
                // Frames 18 and 22 are the same pair set when a round ends normally and when a
                // stage starts.
                setFrame(mainFrame, 18);
                setFrame(commandFrame, 22);
                // Runs after the states and status bits above are cleared, so the stats it
                // computes use the reset values.
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                flags[11] = 0;
                flags[41] = 0;
                flags[47] = -1;
            }
            // Runs whether or not menuState was 2, as long as index 0 or 1 was reported.
            applyToSlots(1, 0, 0);
            applyToSlots(0, 0, 0);
        }
    }

    /**
     * Moves a round-end sequence forward by one step per call while index 0 is reported. State 2
     * waits until progress[1] reaches progress[5], state 3 goes to 4 on the next call, and state 4
     * commits any loot, resets the player and returns to the home frame.
     */
    private void finishRound(int versionno)
    {
        if (getBestLevel(0, 0) >= 1)
        {
            if (menuState == 2)
            {
                // For example, progress[1] = 5 and progress[5] = 5 moves to state 3; progress[1] =
                // 4 leaves the state at 2.
                if (progress[1] >= progress[5])
                {
                    menuState = 3;
                }
            }
            else if (menuState == 3)
            {
                menuState = 4;
            }
            else if (menuState == 4)
            {
                if (lootPending)
                {
                    // drops holds one group of three ints per item, and only the first two ints of
                    // each group are stored. A length of 6 stores two items, from j = 0 and j = 3.
                    // Each group start must have a following entry, or j + 1 goes past the end.
                    for (int j = 0; j < drops.length; j += 3)
                    {
                        storeItem(drops[j], drops[j + 1], 99, 1, -1, null, itemTable, 3);
                    }
                    // Sorted once after all inserts. The stride 3 matches the row width that
                    // storeItem writes into itemTable.
                    sortTable(itemTable, 99, -1, 3);
                    // Health is applied and rows are marked before both saves, so the saved game
                    // and player data already include the loot.
                    changeHealth(healthChange);
                    markUsedRows();
                    saveGameData();
                    savePlayerData();
                }
                // Everything from here on runs on every state-4 call, whether loot was pending or
                // not.
                sceneImage = 0;
                sceneLevel = 0;
                menuState = 0;
                viewOffset[0] = 280;
                viewOffset[1] = 80;
                moveState[0] = 0;
                //*********RESET GUI********//
                resetView();
                setViewMode(1);
                //set skin state
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.states[7] = false;
                player.states[9] = false;
                player.states[5] = false;
                // Unlike resetToMenu, this path also clears effectLevel but leaves skin and
                // states[6] as they were.
                player.effectLevel = 0;
                //RESET STATUS TABLE
                player.statusBits = new int[6];
                lootPending = false;
                battleActive = false;
                battleLog = new int[0];
                player.frameSet[0] = player.frameSet[1];
                player.needsRedraw = true;
                setFrame(player.attackFrames, 1);
                player.commandIndex = 0; //current command
                nameList = null;
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                // flags[76] is 0 for a normal stage and 1 for a bonus stage, as set in
                // confirmSelection. The event therefore fires only for normal stage 7 with
                // flags[73] still 0, and only when countCleared reports every mission in
                // stageMissions as cleared.
                if (flags[76] < 1 && stageIndex == 7 && flags[73] == 0 && countCleared(stageMissions) >= stageMissions.length)
                {
                    // Flags 69 to 72 are written before startEvent and showEvent, so the event
                    // sees them when it begins.
                    flags[71] = 345;
                    flags[72] = 1;
                    flags[70] = 1;
                    flags[69] = 0;
                    startEvent(47);
                    showEvent(47);
                    // The event path shows command frame 15 in place of the usual 22.
                    setFrame(commandFrame, 15);
                    setFrame(mainFrame, 18);
                }
                else
                {
                    setFrame(mainFrame, 18);
                    setFrame(commandFrame, 22);
                }
            }
            // Only index 0 is handed on here, because index 0 is the only input this method
            // responds to.
            applyToSlots(0, 0, 0);
        }
    }

    /**
     * Advances menu states on index 0 (carry on) and index 1 (back out). It then lets input 5 or 6
     * flip level2 while a prompt state is open, and refreshes the menu whenever menuState is above
     * zero afterwards.
     */
    private void updateMenuState(int versionno)
    {
        int i = 0;
        if (getBestLevel(0, 0) >= 1)
        {
            if (menuState == 0)
            {
                // At depth 1, a selected entry (cursor value 0 or more) opens prompt state 1 with
                // the answer preset to carry on.
                if (menuDepth[tabIndex] == 1)
                {
                    if (cursors[tabIndex][menuDepth[tabIndex]][0] >= 0)
                    {
                        menuState = 1;
                        level2 = 1;
                    }
                }
                else if (menuDepth[tabIndex] == 2)
                {
                    updateCardSelection(versionno);
                }
                else if (menuDepth[tabIndex] == 3)
                {
                    updateCardSelection(versionno);
                }
            }
            else if (menuState == 1)
            {
                if (level2 == 1)
                {
                    // Either collection returning a positive count opens prompt 99 with level2 at
                    // 0. Otherwise state 4 is set, and on the next call state 4 starts the stage.
                    if (collectSlotsTypeZero() > 0)
                    {
                        menuState = 99;
                        level2 = 0;
                    }
                    else if (collectSlotsTypeTwo() > 0)
                    {
                        menuState = 99;
                        level2 = 0;
                    }
                    else
                    {
                        menuState = 4;
                        menuDepth[tabIndex] = 1;
                    }
                }
                else
                {
                    // Here menuState is 1, so the decrement returns it to 0.
                    menuState--;
                }
            }
            else if (menuState == 2)
            {
                if (level2 == 1)
                {
                    updateCardSelection(versionno);
                    if (collectSlotsTypeTwo() > 0)
                    {
                        menuState = 0;
                        menuDepth[tabIndex] = 3;
                        // Moves the cursor to depth 3, sets its value to partyData[0] and its list
                        // index to 0, then shows the tip and list style. The same steps appear in
                        // state 99 and in the index-1 branch.
                        cursors[tabIndex][menuDepth[tabIndex]][0] = partyData[0];
                        cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                        showTip(tipAnchor.positions[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                        setListStyle(listViews[0][menuDepth[0]], 0, 0, 9, 1);
                    }
                    else
                    {
                        menuState = 4;
                        menuDepth[tabIndex] = 1;
                    }
                }
                else
                {
                    menuState = 0;
                    menuDepth[tabIndex] = 2;
                }
            }
            else if (menuState == 3)
            {
                if (level2 == 1)
                {
                    updateCardSelection(versionno);
                    menuState = 4;
                    menuDepth[tabIndex] = 1;
                }
                else
                {
                    menuState = 0;
                    menuDepth[tabIndex] = 3;
                }
            }
            else if (menuState == 4)
            {
                // Both indices stay at -1 until confirmSelection picks a stage, so state 4 only
                // clears itself until then.
                if (stageIndex >= 0 && missionIndex >= 0)
                {
                    //SET SKIN
                    sceneImage = stageImage;
                    // sceneLevel is set before the stageConfig and stageCards lookups below,
                    // because they index by it.
                    sceneLevel = stageLevel;
                    viewOffset[0] = 120;
                    viewOffset[1] = 80;
                    flags[44] = 1;
                    moveState[0] = 0;

                    player.skin = 1;
                    flags[21] = 1;
                    flags[51] = 0;
                    setFrame(mainFrame, 18);
                    setFrame(commandFrame, 22);
                    //计算杀敌情况
                    killStats = new int[stageConfig[sceneLevel][0] * 6];
                    for (int j = 0; j < killStats.length; j += 6)
                    {
                        if (indexOfCard((byte)(j / 6), stageCards[sceneLevel]) < 0)
                        {
                            killStats[j + 5] = stageConfig[sceneLevel][2];
                        }
                    }
                    int sizeno = 0;
                    // Records in battleLog are logStride ints apart: the type is at +0 and the
                    // count at +1. sizeno restarts for every record, so each record hands out its
                    // own remainder.
                    for (int j = 0; j < battleLog.length; j += logStride)
                    {
                        int size = battleLog[j + 1] % stageConfig[sceneLevel][1];
                        sizeno = 0;
                        for (int k = 0; k < killStats.length; k += 6)
                        {
                            // Only record types 5 to 9 count, and they map to slots 0 to 4 of each
                            // entry. As in the loop above, only entries missing from stageCards
                            // are touched.
                            if (battleLog[j] >= 5 && battleLog[j] <= 9 && indexOfCard((byte)(k / 6), stageCards[sceneLevel]) < 0)
                            {
                                // spread the logged count evenly, handing out the remainder one by one
                                killStats[k + (battleLog[j] - 5)] = (battleLog[j + 1] << 1) / stageConfig[sceneLevel][1];
                                if (sizeno < size)
                                {
                                    // Worked case: type 7, count 7 and divisor 3 give size = 1 and
                                    // a base of 14 / 3 = 4. Slot 2 becomes 4 in every eligible
                                    // entry, and the first eligible entry gets 5.
                                    killStats[k + (battleLog[j] - 5)]++;
                                    sizeno++;
                                }
                            }
                        }
                    }
                    //kill information
                    for (int j = 0; j < resultLines.length; j++)
                    {
                        // resultLines and each of its entries must be non-null here. Entries that
                        // equal the fixed text literal exactly become empty strings.
                        if (resultLines[j].equals("\u672c\u6b21\u6740\u6b7b\u6570\u91cf: 0"))
                        {
                            resultLines[j] = "";
                        }
                    }
                }
                // The state is cleared even when no stage was selected.
                menuState = 0;
            }
            else if (menuState == 99)
            {
                // Answer 0 jumps to state 4 at depth 1. Answer 1 goes one level deeper and seeds
                // that level's cursor from partyData[0].
                if (level2 == 0)
                {
                    menuState = 4;
                    menuDepth[tabIndex] = 1;
                }
                else
                {
                    menuState = 0;
                    menuDepth[tabIndex]++;
                    cursors[tabIndex][menuDepth[tabIndex]][0] = partyData[0];
                    cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                    showTip(tipAnchor.positions[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setListStyle(listViews[0][menuDepth[0]], 0, 0, 9, 1);
                }
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            // While flags[43] is above zero, index 1 changes nothing here, but it is still passed
            // to applyToSlots.
            if (flags[43] <= 0)
            {
                if (menuState == 0)
                {
                    if (menuDepth[tabIndex] == 3)
                    {
                        menuState = 4;
                        menuDepth[tabIndex] = 1;
                    }
                    else if (menuDepth[tabIndex] == 2)
                    {
                        if (collectSlotsTypeTwo() > 0)
                        {
                            menuState = 0;
                            menuDepth[tabIndex] = 3;
                            cursors[tabIndex][menuDepth[tabIndex]][0] = partyData[0];
                            cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                            showTip(tipAnchor.positions[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                            setListStyle(listViews[0][menuDepth[0]], 0, 0, 9, 1);
                        }
                        else
                        {
                            menuState = 4;
                            menuDepth[tabIndex] = 1;
                        }
                    }
                    else if (tabIndex == 0 && menuDepth[tabIndex] == 1)
                    {
                        // Leaves the mission view on tab 0. missionIndex goes back to -1, and
                        // mainFrame is set to the frame number stored in its own element 1. The
                        // depth drops to 0, and the stage results and battle log are dropped.
                        missionIndex = -1;
                        setFrame(mainFrame, mainFrame[1]);
                        menuDepth[tabIndex]--;
                        resultLines = null;
                        battleLog = new int[0];
                    }
                }
                else if (menuState == 1)
                {
                    menuState = 0;
                }
                else if (menuState == 99)
                {
                    menuState = 4;
                    menuDepth[tabIndex] = 1;
                }
            }
            applyToSlots(1, 0, 0);
        }
        // The flip happens once even when both 5 and 6 are reported, because the check uses OR.
        if (menuState == 1 || menuState == 2 || menuState == 3 || menuState == 99)
        {
            if (getBestLevel(5, 0) >= 1 || getBestLevel(6, 0) >= 1)
            {
                level2 = level2 == 0 ? 1 : 0;
                applyToSlots(5, 0, 0);
                applyToSlots(6, 0, 0);
            }
        }
        if (menuState > 0)
        {
            refreshMenu(versionno, 0);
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
        if (menuState > 0 && getSlotLevel(versionno) >= 1)
        {
            menuState = 0;
            refreshMenu(versionno, 0);
            return;
        }
        if (getBestLevel(0, 0) >= 1)
        {
            if (cursors[tabIndex][menuDepth[tabIndex]][0] >= 0)
            {
                // values below 100 are normal stages, the rest bonus stages
                if (cursors[tabIndex][menuDepth[tabIndex]][0] < 100)
                {
                    // A normal stage n opens only when stageUnlocked[n + 1] is positive and
                    // bonusMissions[n + 1] is fully cleared or empty. For example, cursor 3 checks
                    // stageUnlocked[4] and bonusMissions[4]. Failing either check sets state 1.
                    if (stageUnlocked[cursors[tabIndex][menuDepth[tabIndex]][0] + 1] > 0 && (countCleared(bonusMissions[cursors[tabIndex][menuDepth[tabIndex]][0] + 1]) >= bonusMissions[cursors[tabIndex][menuDepth[tabIndex]][0] + 1].length || bonusMissions[cursors[tabIndex][menuDepth[tabIndex]][0] + 1].length == 0))
                    {
                        flags[76] = 0;
                        stageIndex = cursors[tabIndex][menuDepth[tabIndex]][0];
                        stageMissions = stageMissionTable[stageIndex];
                        missionTexts = normalTexts;
                        menuState = 0;
                    }
                    else
                    {
                        menuState = 1;
                    }
                }
                else
                {
                    flags[76] = 1;
                    // Cursor values of 100 and up select bonus stages; for example, 102 gives
                    // stageIndex 2 with bonusMissions[2] and bonusTexts.
                    stageIndex = cursors[tabIndex][menuDepth[tabIndex]][0] - 100;
                    stageMissions = bonusMissions[stageIndex];
                    missionTexts = bonusTexts;
                    menuState = 0;
                }
                // Shared setup for both stage kinds. It starts at mission 0 one level deeper,
                // shows frame 27 and reads mission info for the first entry.
                if (menuState == 0)
                {
                    missionIndex = 0;
                    menuDepth[tabIndex]++;
                    setFrame(mainFrame, 27);
                    initCursor(cursors[tabIndex][menuDepth[tabIndex]], 0);
                    cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                    // The list index was just zeroed, so both calls describe the first mission of
                    // the chosen stage.
                    setMissionInfo(8, stageMissions[cursors[tabIndex][menuDepth[tabIndex]][2]]);
                    setMissionInfo(stageIndex, cursors[tabIndex][menuDepth[tabIndex]][2]);
                    flags[24] = 0;
                    flags[25] = 6;
                }
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            if (flags[43] <= 0)
            {
                // Leaving resets stageIndex and missionIndex to -1, which stops state 4 in
                // updateMenuState from starting a stage.
                changeScene(scenes[sceneIndex], -1, 0);
                setFrame(commandFrame, 7);
                setFrame(mainFrame, 18);
                stageIndex = -1;
                missionIndex = -1;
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
        if (menuState > 0 && menuState < 99 && getSlotLevel(versionno) >= 1)
        {
            menuState = 0;
            refreshMenu(versionno, 0);
            return;
        }
        if (getBestLevel(0, 0) >= 1)
        {
            switch (cursors[tabIndex][menuDepth[tabIndex]][0])
            {
                case 28: //exit
                    changeScene(scenes[sceneIndex], -1, 0);
                    setFrame(mainFrame, 18);
                    setFrame(commandFrame, 7);
                    break;
                case 29:
                    // When flags 43, 41 and 89 hold 3, 2 and a certain step value, the option only
                    // opens a message state instead of its screen. Cases 30 and 31 check other
                    // step values.
                    if (flags[43] == 3 && flags[41] == 2 && flags[89] == 1)
                    {
                        menuState = 1;
                    }
                    else
                    {
                        setFrame(mainFrame, 34);
                        // Gives every tab's depth-0 list style (1, 3); the inner loop repeats the
                        // same call once per depth.
                        for (int j = 0; j < cursors.length; j++)
                        {
                            for (int k = 0; k < cursors[j].length; k++)
                            {
                                setListStyle(listViews[j][0], 0, 0, 1, 3);
                            }
                        }
                        buildVisibleEntries(tabIndex);
                        if (visibleEntries.length > 0)
                        {
                            // The old list index picks the entry before the index is reset to 0 on
                            // the next line.
                            cursors[tabIndex][menuDepth[tabIndex]][0] = visibleEntries[cursors[tabIndex][menuDepth[tabIndex]][2]];
                        }
                        cursors[tabIndex][menuDepth[tabIndex]][2] = 0; //index
                        filterMode = 0;
                    }
                    break;
                case 30:
                    if (flags[43] == 3 && flags[41] == 2 && flags[89] == 3)
                    {
                        menuState = 2;
                    }
                    else if (flags[43] == 3 && flags[41] == 2 && flags[89] == 4)
                    {
                        menuState = 4;
                    }
                    else
                    {
                        setFrame(mainFrame, 35);
                        for (int j = 0; j < menuDepth.length; j++)
                        {
                            setListStyle(listViews[j][menuDepth[j]], 0, 0, 1, 3);
                        }
                        // List 0 is built, but visibleEntries then takes cardLists[tabIndex].
                        buildListFor(0);
                        visibleEntries = cardLists[tabIndex];
                        if (visibleEntries.length > 0)
                        {
                            cursors[tabIndex][menuDepth[tabIndex]][0] = visibleEntries[0];
                        }
                        cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                        filterMode = 0;
                    }
                    break;
                case 31:
                    if (flags[43] == 3 && flags[41] == 2 && flags[89] == 1)
                    {
                        menuState = 1;
                    }
                    else if (flags[43] == 3 && flags[41] == 2 && flags[89] == 3)
                    {
                        menuState = 2;
                    }
                    else if (flags[43] == 3 && flags[41] == 2 && flags[89] == 4)
                    {
                        menuState = 4;
                    }
                    else
                    {
                        setFrame(mainFrame, 36);
                        setListStyle(listViews[0][menuDepth[0]], 0, 0, 1, 4);
                        // The first special entry, if any, becomes the cursor value with index 0.
                        buildSpecialList(tabIndex);
                        if (specialEntries.length > 0)
                        {
                            cursors[tabIndex][menuDepth[tabIndex]][0] = specialEntries[0];
                        }
                        cursors[tabIndex][menuDepth[tabIndex]][2] = 0; //index
                        filterMode = 0;
                    }
                    break;
                default:
                    break;
            }
            applyToSlots(0, 0, 0);
        }
        else if (getBestLevel(1, 0) >= 1)
        {
            // Index 1 always leaves to scenes[sceneIndex], with no flags[43] check.
            changeScene(scenes[sceneIndex], -1, 0);
            setFrame(mainFrame, 18);
            setFrame(commandFrame, 7);
            applyToSlots(1, 0, 0);
        }
    }

    /**
     * Handles the main screen actions. With a prompt open, it only dismisses it. Index 1 backs up
     * one depth or leaves the screen after saving. Index 0 runs the paid actions of tab 0 (card
     * level-up, evolution, skill change) and tab 1 (attribute upgrade). Index 7 toggles
     * filterMode.
     */
    private void handleBackInput(int versionno)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i = 0;
        if (menuState > 0 && menuState < 99)
        {
            if (getSlotLevel(versionno) >= 1)
            {
                // Returns without changing menuState, so the message stays up until flags[17]
                // reaches flags[18].
                if (flags[17] < flags[18])
                {
                    return; //间隔避免误操作
                }
                menuState = 0;
                if (flags[43] == 3 && flags[41] == 3)
                {
                    changeScene(scenes[sceneIndex], -1, 0);
                    setFrame(mainFrame, 18);
                    setFrame(commandFrame, 7);
                    cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                }
                else if (flags[43] == 3 && flags[41] == 2 && flags[89] == 5)
                {
                    // Clearing flags 41 and 43 here ends the special flag case before the scene is
                    // left.
                    flags[41] = 0;
                    flags[43] = 0;
                    changeScene(scenes[sceneIndex], -1, 0);
                    setFrame(mainFrame, 18);
                    setFrame(commandFrame, 7);
                    cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                }
                refreshMenu(versionno, 0);
            }
            // Every state from 1 to 98 returns here, dismissed or not, so no other input is
            // handled while one is open.
            return;
        }
        if (menuState == 99)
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
            if (menuState <= 0)
            {
                if (menuDepth[tabIndex] > 0)
                {
                    // Going back to depth 1 on tab 1 rebuilds the sub-entries of the row picked at
                    // depth 0. Rows are seven ints wide, so row 2 starts at offset 14.
                    menuDepth[tabIndex]--;
                    filterMode = 0;
                    if (menuDepth[tabIndex] == 1)
                    {
                        if (tabIndex == 1)
                        {
                            buildVisibleEntries(tabIndex);
                            loadSubEntries(cursors[tabIndex][0][2] * 7);
                        }
                    }
                    else if (menuDepth[tabIndex] == 0)
                    {
                        buildVisibleEntries(tabIndex);
                    }
                }
                else
                {
                    // && binds tighter than ||, so leaving is allowed when flags[43] is 0 or
                    // below, or when 43, 41 and 89 are 3, 2 and anything but 2.
                    if (flags[43] <= 0 || flags[43] == 3 && flags[41] == 2 && flags[89] != 2)
                    {
                        //CLEAN UP
                        visibleEntries = null;
                        // Player stats, maximum stamina, equipment and final stats are recomputed
                        // in this order before saving; the same chain follows each paid change
                        // below.
                        applyPlayerStats();
                        computeMaxStamina();
                        applyEquipment();
                        computeStats(player);
                        //SAVE
                        if (flags[41] <= 0)
                        {
                            // The save is skipped while flags[41] is above zero.
                            savePlayerData();
                        }
                        applyToAll(0, 0, 1, 1);
                        tabIndex = 0;
                        resetCounters();
                        clearUnitSlots();
                        setFrame(mainFrame, 33);
                        calcCost(29, costTable);
                    }
                    refreshMenu(versionno, 0);
                }
            }
            else
            {
                // Only state 99 reaches this point, because states 1 to 98 returned earlier; index
                // 1 closes the prompt.
                menuState = 0;
            }
            applyToSlots(1, 0, 0);
        }
        else if (getBestLevel(0, 0) >= 1)
        {
            switch (tabIndex)
            {
                case 0:
                    if (flags[43] == 3 && flags[41] == 2 && flags[89] == 4)
                    {
                        menuState = 4;
                    }
                    else if (visibleEntries.length > 0)
                    {
                        if (menuDepth[tabIndex] == 0)
                        {
                            // List index 0 is the player's own card. For any other index i,
                            // visibleEntries[i * 7 + 2] is that card's row offset in partyData,
                            // with the type at +0 and the level at +2. For example, i = 2 reads
                            // visibleEntries[16].
                            i = cursors[tabIndex][menuDepth[tabIndex]][2];
                            if (i == 0)
                            {
                                j = player.cards[0][0];
                                k = player.cards[0][2];
                            }
                            else
                            {
                                j = partyData[visibleEntries[i * 7 + 2] + 0];
                                k = partyData[visibleEntries[i * 7 + 2] + 2];
                            }
                            //升级
                            if (k < 10)
                            {
                                if (checkItem(j, k))
                                {
                                    // The price is the last element of evolveTable[j][0]; for a
                                    // length of 4, that is element 3. Too little gold gives state
                                    // 3, and a failed checkItem gives state 2.
                                    if (player.gold[0] >= evolveTable[j][0][evolveTable[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            player.cards[0][2]++;
                                        }
                                        else
                                        {
                                            partyData[visibleEntries[i * 7 + 2] + 2]++;
                                        }
                                        flags[52] = 1;
                                        // In this flag case, flags[41] goes from 2 to 3, a tip is
                                        // shown and the player card's slots 3 to 5 are zeroed.
                                        if (flags[43] == 3 && flags[41] == 2)
                                        {
                                            flags[47] = -1;
                                            flags[41]++;
                                            showTip(findUnitByType(56).positions[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                            player.cards[0][3] = 0;
                                            player.cards[0][4] = 0;
                                            player.cards[0][5] = 0;
                                        }
                                        applyPlayerStats();
                                        computeMaxStamina();
                                        applyEquipment();
                                        computeStats(player);
                                        player.counters[18] = 0;
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(tabIndex);
                                        menuState = 1; //升级完成
                                    }
                                    else
                                    {
                                        menuState = 3;
                                    }
                                }
                                else
                                {
                                    menuState = 2;
                                }
                            }
                            else if (evolveTable[j][1][0] == -1)
                            {
                                menuState = 5;
                            }
                            else
                            {
                                //进化
                                if (checkItem(j, k))
                                {
                                    if (player.gold[0] >= evolveTable[j][0][evolveTable[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            // The evolved type is taken from the fourth-from-last
                                            // element of evolveTable[j][1] (index 2 for a length
                                            // of 6), and the level restarts at 0.
                                            player.cards[0][0] = (short)evolveTable[j][1][evolveTable[j][1].length - 4];
                                            player.cards[0][2] = 0;
                                        }
                                        else
                                        {
                                            partyData[visibleEntries[i * 7 + 2] + 0] = (short)evolveTable[j][1][evolveTable[j][1].length - 4];
                                            partyData[visibleEntries[i * 7 + 2] + 2] = 0;
                                        }
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(tabIndex);
                                        menuState = 1; //进化完成
                                    }
                                    else
                                    {
                                        menuState = 3;
                                    }
                                }
                                else
                                {
                                    menuState = 2;
                                }
                            }
                        }
                        else if (menuDepth[tabIndex] == 1)
                        {
                            // The first press opens prompt 99 with level2 at 1; a second press
                            // with level2 at 1 commits.
                            if (menuState == 0)
                            {
                                menuState = 99;
                                level2 = 1;
                            }
                            else if (menuState == 99)
                            {
                                if (level2 == 1)
                                {
                                    // skillStates rows are seven ints wide. Slot +1 equal to 1
                                    // allows the change, above 1 sets state 3, and 0 or below sets
                                    // state 2.
                                    if (skillStates[cursors[tabIndex][menuDepth[tabIndex]][2] * 7 + 1] > 0)
                                    {
                                        if (skillStates[cursors[tabIndex][menuDepth[tabIndex]][2] * 7 + 1] > 1)
                                        {
                                            menuState = 3;
                                        }
                                        else
                                        {
                                            //CONFIRM
                                            payCost(cursors[tabIndex][menuDepth[tabIndex] - 1][0], cursors[tabIndex][menuDepth[tabIndex]][2]);
                                            //SET SKILL
                                            visibleEntries[cursors[tabIndex][0][2] * 7] = (short)cursors[tabIndex][menuDepth[tabIndex]][0];
                                            // Slot 6 equal to 1 marks the row as the player's own
                                            // card. Otherwise slot 2 gives the card's offset in
                                            // partyData.
                                            if (visibleEntries[cursors[tabIndex][0][2] * 7 + 6] == 1)
                                            {
                                                player.cards[0][0] = (short)cursors[tabIndex][menuDepth[tabIndex]][0];
                                            }
                                            else
                                            {
                                                partyData[visibleEntries[cursors[tabIndex][0][2] * 7 + 2]] = (short)cursors[tabIndex][menuDepth[tabIndex]][0];
                                            }
                                            menuState = 1;
                                            flags[52] = 1;
                                            if (flags[43] == 3 && flags[41] == 2)
                                            {
                                                flags[47] = -1;
                                                flags[41]++;
                                                showTip(findUnitByType(56).positions[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                                player.cards[0][3] = 0;
                                                player.cards[0][4] = 0;
                                                player.cards[0][5] = 0;
                                            }
                                            applyPlayerStats();
                                            computeMaxStamina();
                                            applyEquipment();
                                            computeStats(player);
                                            player.counters[18] = 0;
                                            // The sorts can move rows, so the list goes back to
                                            // depth 0, is rebuilt, and the cursor jumps to the
                                            // first entry.
                                            sortTable(partyData, 1, -1, 7);
                                            sortTable(itemTable, 1, -1, 3);
                                            menuDepth[tabIndex] = 0;
                                            buildVisibleEntries(tabIndex);
                                            setListStyle(listViews[tabIndex][menuDepth[tabIndex]], 0, 0, 1, 3);
                                            if (visibleEntries.length > 0)
                                            {
                                                cursors[tabIndex][menuDepth[tabIndex]][0] = visibleEntries[0];
                                                cursors[tabIndex][menuDepth[tabIndex]][2] = 0; //index
                                            }
                                            setAnimationTimer(10, 7);
                                        }
                                    }
                                    else
                                    {
                                        menuState = 2;
                                    }
                                }
                                else
                                {
                                    menuState = 0;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (visibleEntries.length > 0)
                    {
                        if (menuDepth[tabIndex] == 0)
                        {
                            // Loads the chosen row's sub-entries (row times 7) before going
                            // deeper, so the first sub-entry can seed the cursor.
                            loadSubEntries(cursors[tabIndex][menuDepth[tabIndex]][2] * 7);
                            menuDepth[tabIndex]++;
                            setListStyle(listViews[tabIndex][menuDepth[tabIndex]], 0, 0, 1, 3);
                            cursors[tabIndex][menuDepth[tabIndex]][0] = subEntries[0]; //index
                            cursors[tabIndex][menuDepth[tabIndex]][2] = 0;
                        }
                        else if (menuDepth[tabIndex] == 1)
                        {
                            // A cursor value of 0 or below opens the growth view. A positive value
                            // is an attribute to upgrade.
                            if (cursors[tabIndex][menuDepth[tabIndex]][0] <= 0)
                            {
                                //进入属性成长情况
                                menuDepth[tabIndex]++;
                                buildVisibleEntries(tabIndex);
                                buildUpgradeStates(cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7);
                                // The multiplication runs before the division. For example, a
                                // sub-entry of 305 reads upgradeStates[2135 / 100] =
                                // upgradeStates[21], and its type 305 / 100 = 3 becomes the list
                                // index.
                                cursors[tabIndex][menuDepth[tabIndex]][0] = upgradeStates[subEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7] * 7 / 100];
                                if (subEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7] / 100 < 4)
                                {
                                    setListStyle(listViews[tabIndex][menuDepth[tabIndex]], 0, 0, 1, 3);
                                    cursors[tabIndex][menuDepth[tabIndex]][2] = subEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7] / 100;
                                }
                                else
                                {
                                    setListStyle(listViews[tabIndex][menuDepth[tabIndex]], 0, 1, 1, 3);
                                    cursors[tabIndex][menuDepth[tabIndex]][2] = subEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7] / 100;
                                }
                            }
                            else //升级属性
                            {
                                // the value holds the attribute type in the hundreds and its level below
                                i = cursors[tabIndex][menuDepth[tabIndex]][0];
                                // For example, i = 205 gives type j = 2 and level l = 5. It
                                // upgrades only while 5 is below attributeTable[2].length - 1,
                                // checks requirements for 206, and charges the last element of
                                // attributeTable[2][5].
                                j = i / 100;
                                l = i % 100;
                                if (l < attributeTable[j].length - 1) //等级未达上限
                                {
                                    if (meetsUpgradeRequirements(i + 1))
                                    {
                                        if (player.gold[0] < attributeTable[j][l][attributeTable[j][l].length - 1])
                                        {
                                            menuState = 5;
                                        }
                                        else
                                        {
                                            setAnimationTimer(10, 7);
                                            menuState = 1; //升级完成
                                            // l is reused here: it now holds the card's partyData
                                            // offset, not the level.
                                            l = visibleEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7 + 2];
                                            payUpgradeCost(i + 1);
                                            if (visibleEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The player's card keeps attribute values in slots
                                                // 3 and up. The list index chooses the slot, so
                                                // index 1 raises cards[0][4].
                                                player.cards[0][3 + cursors[tabIndex][menuDepth[tabIndex]][2]]++;
                                                buildVisibleEntries(tabIndex);
                                                loadSubEntries(cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7); //再次加载数据
                                            }
                                            else
                                            {
                                                partyData[l + 3 + cursors[tabIndex][menuDepth[tabIndex]][2]]++;
                                                buildVisibleEntries(tabIndex);
                                                loadSubEntries(cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7); //再次加载数据
                                            }
                                            // After the sub-entries are reloaded, the view still
                                            // returns to depth 0 and the list is rebuilt.
                                            menuDepth[tabIndex] = 0;
                                            buildVisibleEntries(tabIndex);
                                        }
                                    }
                                    else
                                    {
                                        menuState = 2;
                                    }
                                }
                                else
                                {
                                    menuState = 4; //MAX LEVEL
                                }
                            }
                        }
                        else if (menuState == 0)
                        {
                            menuState = 99;
                            level2 = 1;
                        }
                        else if (menuState == 99)
                        {
                            if (level2 == 1)
                            {
                                i = cursors[tabIndex][menuDepth[tabIndex]][0];
                                j = i / 100;
                                // This check compares the level against the full table length, and
                                // upgradeStates rows are seven ints wide.
                                if (i % 100 < attributeTable[j].length)
                                {
                                    if (upgradeStates[cursors[tabIndex][menuDepth[tabIndex]][2] * 7 + 1] > 0)
                                    {
                                        if (upgradeStates[cursors[tabIndex][menuDepth[tabIndex]][2] * 7 + 1] > 1)
                                        {
                                            menuState = 5;
                                        }
                                        else
                                        {
                                            payUpgradeCost(cursors[tabIndex][menuDepth[tabIndex]][0]);
                                            l = visibleEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7 + 2];
                                            if (visibleEntries[cursors[tabIndex][menuDepth[tabIndex] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The chosen value, which holds the type in the
                                                // hundreds and the level below, is written into slot
                                                // 3 plus the parent list index.
                                                player.cards[0][3 + cursors[tabIndex][menuDepth[tabIndex] - 1][2]] = (short)cursors[tabIndex][menuDepth[tabIndex]][0];
                                            }
                                            else
                                            {
                                                partyData[l + 3 + cursors[tabIndex][menuDepth[tabIndex] - 1][2]] = (short)cursors[tabIndex][menuDepth[tabIndex]][0];
                                            }
                                            menuDepth[tabIndex] = 0;
                                            buildVisibleEntries(tabIndex);
                                            menuState = 1; //升级完成
                                            setAnimationTimer(10, 7);
                                            // Step 4 of flags[89] moves to 5, and both player and
                                            // game data are saved straight away.
                                            if (flags[89] == 4)
                                            {
                                                flags[89] = 5;
                                                flags[47] = -1;
                                                flags[87] = 1;
                                                tutorialState[0] = 0;
                                                savePlayerData();
                                                saveGameData();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        menuState = 2;
                                    }
                                }
                                else
                                {
                                    menuState = 4; //最高等级
                                    // The break only leaves the switch; the recompute and
                                    // applyToSlots after it still run.
                                    break;
                                }
                            }
                            else
                            {
                                menuState = 0;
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
            if ((tabIndex == 0) || (tabIndex == 1 && menuDepth[tabIndex] != 0) || (tabIndex == 2 && menuDepth[tabIndex] == 2))
            {
                filterMode = filterMode == 0 ? 1 : 0; //filter
            }
            applyToSlots(7, 0, 0);
        }
        // Any result or prompt state set above is drawn through refreshMenu.
        if (menuState > 0)
        {
            refreshMenu(versionno, 0);
        }
    }
}
