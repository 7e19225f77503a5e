/*
 * Runs the menu lists and the per-frame play loop over a shared pool of inherited state: `entries`
 * and `inventory` (flat short arrays of fixed-width records), the player's equip slots, and the
 * numbered `timers` and `counters` arrays. The list builders write 7-short rows into
 * `currentList`, `subList`, `itemList` or `lists[mode]`, and point `displayList` at whichever one
 * the menu should show. The requirement checks read (item id, quantity) pairs from cost tables
 * through `countItem`, and the pay methods consume those pairs and subtract the table's last value
 * from `player.money[0]`. `updateFrame` steps the camera, player, spawned enemies, contact damage,
 * status timers and game-over handling in a fixed order each frame. `adjustHealth` is the shared
 * hit-point setter used by that loop.
 */
package dalvizo;

import game.Animation;
import game.GameState;
import game.Npc;

public class Assets extends FrameData {

    /**
     * Together with `player.counters[6] == 2`, lets `updateFrame` run the vertical and horizontal
     * movement steps even while `player.action` is non-zero.
     */
    boolean actionReady = false;
    /**
     * Set to true by `updateFrame` whenever a contact hit is heavy enough to knock the player
     * back.
     */
    boolean hitFlag = false;
    public static int tileSize = 40;

    /**
     * Rebuilds `currentList` for tab `mode` from records in `entries` with a positive value in
     * slot 1 and an id below 100. The player's equipped row is placed first and marked with 1 in
     * slot 6. Tab kind 2 instead replaces the list with the sub-items of the row chosen in
     * `tabLinks`.
     */
    private void buildVisibleEntries(int mode) {
        int count = 0, playerPresent = 0, playerSlot = 0, idx = 0;
        switch (mode) {
            case 1:
                // Kinds 0 and 1 keep only ids whose `itemInfo` slot 5 is positive. That slot is
                // also the sub-item count read by the kind-2 branch and by `loadSubEntries`.
                if (tabKinds[mode] == 0 || tabKinds[mode] == 1) {
                    for (int i = 0; i < this.entries.length; i += 7) {
                        if (this.entries[i + 1] > 0 && this.entries[i] / 100 == 0 && this.itemInfo[this.entries[i]][5] > 0) {
                            count++;
                        }
                    }

                    // The player row counts only if slot 0 holds an id at or above
                    // `stepValues[0]`, so an empty equip slot adds no row.
                    if (player.equipSlots[0][0] >= stepValues[0] && this.itemInfo[player.equipSlots[0][0]][5] > 0) {
                        playerPresent = 1;
                        count++;
                    }

                    // Each row is 7 shorts: id, 0, offset of the source record in `entries`, three
                    // values copied from that record, and a player flag in slot 6.
                    currentList = new short[count * 7];
                    if (playerPresent != 0) {
                        playerSlot = 0;

                        for (int i = 0; i < 7; i++) {
                            currentList[playerSlot + i] = player.equipSlots[0][i];
                        }

                        // Slot 6 is copied from the equip slot on the line above and then
                        // overwritten with 1. This marks the row as the player's, so the kind-2
                        // branch reads sub-items from `equipSlots` instead of `entries`.
                        currentList[playerSlot + 6] = 1;
                        playerSlot += 7;
                    }

                    idx = 0;

                    for (int i = 0; i < this.entries.length; i += 7) {
                        if (this.entries[i + 1] > 0 && this.entries[i] / 100 == 0 && this.itemInfo[this.entries[i]][5] > 0) {
                            // `idx` stays 0 here, so `playerSlot` alone advances the write
                            // position. It starts at 7 when a player row exists and at 0
                            // otherwise.
                            currentList[playerSlot + idx] = this.entries[i];
                            currentList[playerSlot + idx + 1] = 0;
                            currentList[playerSlot + idx + 2] = (short) i;
                            currentList[playerSlot + idx + 3] = this.entries[i + 3];
                            currentList[playerSlot + idx + 4] = this.entries[i + 4];
                            currentList[playerSlot + idx + 5] = this.entries[i + 5];
                            playerSlot += 7;
                        }
                    }
                } else if (tabKinds[mode] == 2) {
                    // Expand the selected entry into its sub-items
                    int n = this.itemInfo[tabLinks[mode][0][0]][5];
                    boolean playerPl = false;
                    int idx2 = 0;
                    // `tabLinks[mode][0][2]` is a row number, so it is multiplied by 7 to reach
                    // the row. A flagged row takes its sub-items from the player. Any other row
                    // takes them from the `entries` record whose offset is stored in slot 2.
                    if (currentList[tabLinks[mode][0][2] * 7 + 6] == 1) {
                        playerPl = true;
                        idx2 = 0;
                    } else {
                        idx2 = currentList[tabLinks[mode][0][2] * 7 + 2];
                    }

                    // The new list has one 7-short row per sub-item. For example, n = 3 gives 21
                    // shorts, and only slot 0 plus slot 6 or slot 2 are filled.
                    currentList = new short[n * 7];

                    for (int i = 0; i < n; i++) {
                        if (playerPl) {
                            // The player's sub-items sit at `equipSlots[0][3]` onward, the same
                            // positions that hold a record's sub-items at `entries[offset + 3]`
                            // onward.
                            currentList[i * 7] = player.equipSlots[0][i + 3];
                            currentList[i * 7 + 6] = 1;
                        } else {
                            currentList[i * 7] = this.entries[idx2 + 3 + i];
                            currentList[i * 7 + 2] = (short) idx2;
                        }
                    }
                }
                break;
            case 0:
                for (int i = 0; i < this.entries.length; i += 7) {
                    // Same row layout as tab kind 1, but an item qualifies only when it has a
                    // non-empty `costTable` row. That row is indexed by id minus
                    // `stepValues[0]`.
                    if (this.entries[i + 1] > 0 && this.entries[i] / 100 == 0 && this.costTable[this.entries[i] - stepValues[0]].length > 0) {
                        count++;
                    }
                }

                if (player.equipSlots[0][0] >= stepValues[0] && this.costTable[player.equipSlots[0][0] - stepValues[0]].length > 0) {
                    playerPresent = 1;
                    count++;
                }

                // Example: two qualifying records plus an equipped player item give count 3, a
                // 21-short list, the player row at 0..6 and the records at 7 and 14.
                currentList = new short[count * 7];
                if (playerPresent != 0) {
                    idx = 0;

                    for (int ix = 0; ix < 7; ix++) {
                        currentList[idx + ix] = player.equipSlots[0][ix];
                    }

                    currentList[idx + 6] = 1;
                    idx += 7;
                }

                for (int i = 0; i < this.entries.length; i += 7) {
                    if (this.entries[i + 1] > 0 && this.entries[i] / 100 == 0 && this.costTable[this.entries[i] - stepValues[0]].length > 0) {
                        currentList[idx] = this.entries[i];
                        currentList[idx + 1] = 0;
                        currentList[idx + 2] = (short) i;
                        currentList[idx + 3] = this.entries[i + 3];
                        currentList[idx + 4] = this.entries[i + 4];
                        currentList[idx + 5] = this.entries[i + 5];
                        idx += 7;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks `inventory` in 3-short slots and returns `itemId` at the first slot holding it, or 0
     * when none does. Id 0 therefore always yields 0.
     */
    private int findOwnedItem(int itemId) {
        for (int i = 0; i < inventory.length; i += 3) {
            if (inventory[i] > 0 && inventory[i] == itemId) {
                return itemId;
            }
        }
        return 0;
    }

    /**
     * Builds one 7-short row per group in `Tables.defaultLevels`. Slot 0 holds the next upgrade id
     * (group * 100 + level) and slot 1 holds a state code; the result is shown through
     * `displayList`.
     */
    private void buildUpgradeStates(int itemId) {
        int cat = 0, lvl = 0, j = 0, max = 0, base = 0;
        itemList = new short[Tables.defaultLevels.length * 7];

        int entry = 0;
        for (int i = 0; i < Tables.defaultLevels.length; ++i) {
            int target;
            // When `subList[itemId]` encodes this group with a level above 0, the next level after
            // it is offered; otherwise the group's default level plus 1. Example: 203 in group 2
            // gives 204, meaning group 2, level 4.
            if (subList[itemId] % 100 > 0 && subList[itemId] / 100 == i) {
                target = subList[itemId] + 1;
            } else {
                target = Tables.defaultLevels[i] + 1;
            }
            itemList[entry] = (short) target;
            
            // 1 = affordable, 2 = requirements met but not enough money, 0 = requirements missing
            if (meetsUpgradeRequirements(itemList[entry])) {
                itemList[entry + 1] = 1;
                cat = itemList[entry] / 100;
                lvl = itemList[entry] % 100;
                // The last value of an upgrade cost row is its money price. Requirements being met
                // guarantees that `lvl` is inside the table, so this index is in range.
                if (player.money[0] < upgradeCosts[cat][lvl][upgradeCosts[cat][lvl].length - 1]) {
                    itemList[entry + 1] = 2;
                }
            } else {
                itemList[entry + 1] = 0;
            }
            
            entry += 7;
        }
        
        // `displayList` and `itemList` now refer to the same array, so later writes to either show
        // in both.
        displayList = itemList;
    }

    /**
     * Expects `index` to be the start of a row in `currentList`. Sub-ids are read from positions
     * `index + 3` onward, and the row count comes from slot 5 of that item's `itemInfo` entry.
     */
    private void loadSubEntries(int index) {
        short subsubId = currentList[index];
        subList = new short[itemInfo[subsubId][5] * 7];
        for (int i = 0; i < itemInfo[subsubId][5]; ++i) {
            subList[i * 7] = currentList[i + index + 3];
            subList[i * 7 + 1] = currentList[i + index + 2];
        }
        displayList = subList;
    }

    /**
     * Ids come in blocks of four: 5-8, 9-12, 13-16, 17-20 and 21-24. Returns true when the
     * inventory holds at least one of any id in the block containing `group`. For example, 10 sums
     * the counts of 9 through 12; values outside 5..24 return false.
     */
    public boolean isGroupOwned(int group) {
        int cnt = 0, result = 0;
        if (group >= 5 && group <= 8) {
            for (int i = 5; i <= 8; ++i) {
                cnt += countItem(i, inventory);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 9 && group <= 12) {
            for (int i = 9; i <= 12; ++i) {
                cnt += countItem(i, inventory);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 13 && group <= 16) {
            for (int i = 13; i <= 16; ++i) {
                cnt += countItem(i, inventory);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 17 && group <= 20) {
            for (int i = 17; i <= 20; ++i) {
                cnt += countItem(i, inventory);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 21 && group <= 24) {
            for (int i = 21; i <= 24; ++i) {
                cnt += countItem(i, inventory);
            }
            if (cnt >= 1) {
                result = 1;
            }
        }
        return result != 0;
    }

    /**
     * Sums the quantities (slot 1) of every 3-short slot whose id matches, so one id spread over
     * several slots is totalled. An empty array gives 0.
     */
    public int countItem(int itemId, short[] slots) {
        int cnt = 0;
        for (int i = 0; i < slots.length; i += 3) {
            // The scan stops at the first slot whose quantity is not positive, so occupied slots
            // must be packed at the front. A match stored after an empty slot is not counted.
            if (slots[i + 1] <= 0) {
                break;
            }
            if (slots[i] == itemId) {
                cnt += slots[i + 1];
            }
        }
        return cnt;
    }

    /**
     * Stages up to 10 use cost set 0 and later stages use set 1. All (id, quantity) pairs must be
     * covered by the inventory; money is not checked here. `itemId` indexes `costTable` directly.
     */
    private boolean meetsRequirements(int itemId, int stage) {
        int check = 1;
        int mode = 0;
        if (stage <= 10) {
            mode = 0;
        } else {
            mode = 1;
        }
        // The last four values of a cost row are not pairs. The last one is the money that
        // `payCost` charges.
        for (int i = 0; i < costTable[itemId][mode].length - 4; i += 2) {
            check &= costTable[itemId][mode][i + 1] <= countItem(costTable[itemId][mode][i], inventory) ? 1 : 0;
        }
        return check != 0;
    }

    /**
     * Decodes group * 100 + level, such as 204 into group 2, level 4. A level past the end of the
     * group's table means no further upgrade and returns false. Money is not checked here;
     * `buildUpgradeStates` compares it separately.
     */
    private boolean meetsUpgradeRequirements(int upgradeId) {
        int group = upgradeId / 100;
        int level = upgradeId % 100;
        // This early return is what keeps the money lookup in `buildUpgradeStates` in range.
        if (level >= upgradeCosts[group].length) {
            return false;
        }
        for (int i = 0, j = 0; i < upgradeCosts[group][level].length - 2; i += 2, ++j) {
            if (countItem(upgradeCosts[group][level][i], inventory) < upgradeCosts[group][level][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The recipe index is relative to the start of its category in `stepValues`. The
     * last three values of the row are skipped, and the check stops at the first item in short
     * supply.
     */
    private boolean meetsCraftRequirements(int craftId, int stage) {
        int ok = 1;
        int category = craftId / 100;
        int recipe = craftId - stepValues[category];
        for (int i = 0, j = 0; i < altCosts[category][recipe].length - 3; i += 2, ++j) {
            if (countItem(altCosts[category][recipe][i], inventory) < altCosts[category][recipe][i + 1]) {
                ok = 0;
                break;
            }
        }
        return ok != 0;
    }

    /**
     * `equipCosts` rows follow the `costTable` layout: pairs, then four trailing values.
     */
    private boolean meetsAltRequirements(int itemId) {
        for (int i = 0, j = 0; i < equipCosts[itemId].length - 4; i += 2, ++j) {
            if (countItem(equipCosts[itemId][i], inventory) < equipCosts[itemId][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects the requirements for the same `itemId` and cost set to have been checked first.
     * `mode` is the 0 or 1 that `meetsRequirements` derives from the stage. Each pair's quantity
     * is passed negated to both `addActorItem` and `removeItem`.
     */
    private void payCost(int itemId, int mode) {
        int satisfied = 0, i = 0, j = 0;
        for (i = 0, j = 0; i < costTable[itemId][mode].length - 4; i += 2, ++j) {
            satisfied = countItem(costTable[itemId][mode][i], inventory);
            this.addActorItem(costTable[itemId][mode][i], -costTable[itemId][mode][i + 1], 99, 1, -1, null, inventory, 3);
            removeItem(inventory, 99, -costTable[itemId][mode][i + 1], 3);
        }
        // Money is charged from the row's last value and clamped at 0 if it goes negative.
        player.money[0] -= costTable[itemId][mode][costTable[itemId][mode].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Counterpart of `meetsUpgradeRequirements`: consumes every (id, quantity) pair of the upgrade
     * row, then subtracts the last value from money, never going below 0.
     */
    private void payUpgradeCost(int upgradeId) {
        int satisfied = 0;
        int group = upgradeId / 100;
        int level = upgradeId % 100;
        for (int i = 0, j = 0; i < upgradeCosts[group][level].length - 2; i += 2, ++j) {
            satisfied = countItem(upgradeCosts[group][level][i], inventory);
            this.addActorItem(upgradeCosts[group][level][i], -upgradeCosts[group][level][i + 1], 99, 1, -1, null, inventory, 3);
            removeItem(inventory, 99, -upgradeCosts[group][level][i + 1], 3);
        }
        player.money[0] -= upgradeCosts[group][level][upgradeCosts[group][level].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Counterpart of `meetsAltRequirements` for `equipCosts` rows: consumes the pairs, then
     * charges the row's last value as money.
     */
    private void payAltCost(int itemId) {
        int satisfied = 0;
        for (int i = 0, j = 0; i < equipCosts[itemId].length - 4; i += 2, ++j) {
            satisfied = countItem(equipCosts[itemId][i], inventory);
            this.addActorItem(equipCosts[itemId][i], -equipCosts[itemId][i + 1], 99, 1, -1, null, inventory, 3);
            removeItem(inventory, 99, -equipCosts[itemId][i + 1], 3);
        }
        player.money[0] -= equipCosts[itemId][equipCosts[itemId].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Consumes the item pairs checked by `meetsCraftRequirements` using the same category-relative
     * recipe index. No table value is subtracted from money here; only the clamp to 0 runs.
     */
    private void applyCostEffects(int craftId) {
        int category = craftId / 100;
        int recipe = craftId - stepValues[category];

        for (int i = 0, j = 0; i < altCosts[category][recipe].length - 3; i += 2, ++j) {
            this.addActorItem(altCosts[category][recipe][i], -altCosts[category][recipe][i + 1], 99, 1, -1, null, inventory, 3);
            removeItem(inventory, 99, -altCosts[category][recipe][i + 1], 3);
        }
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Lists ids of 100 and above, that is category 1 and up. First come the player's equip slots 1
     * and on, each filled when it holds an id at or above its category start. Then come `entries`
     * records with a positive slot 1. The result is stored in `lists[mode]` and left in
     * `currentList`.
     */
    private void buildListFor(int mode) {
        int count = 0, playerPresent = 0, idx = 0;
        currentList = null;
        for (int i = 0; i < this.entries.length; i += 7) {
            if (this.entries[i + 1] > 0 && this.entries[i] / 100 > 0) {
                ++count;
            }
        }
        // Slot 0 of `equipSlots` is skipped here because category 0 is listed by
        // `buildVisibleEntries`.
        for (int i = 1; i < player.equipSlots.length; ++i) {
            if (player.equipSlots[i][0] >= stepValues[i]) {
                ++count;
                playerPresent = 1;
            }
        }
        currentList = new short[count * 7];
        if (playerPresent != 0) {
            idx = 0;
            for (int i = 1; i < player.equipSlots.length; ++i) {
                if (player.equipSlots[i][0] >= stepValues[i]) {
                    // Player rows carry the id, slot 2 of the equip slot, and the flag 1 in slot
                    // 6. Record rows below carry the id, the record's slot 2 value in slot 1, and
                    // the record's offset in slot 2.
                    currentList[idx] = player.equipSlots[i][0];
                    currentList[idx + 2] = player.equipSlots[i][2];
                    currentList[idx + 6] = 1;
                    idx += 7;
                }
            }
        }
        for (int i = 0; i < this.entries.length; i += 7) {
            if (this.entries[i + 1] > 0 && this.entries[i] / 100 > 0) {
                currentList[idx] = this.entries[i];
                currentList[idx + 1] = this.entries[i + 2];
                currentList[idx + 2] = (short) i;
                idx += 7;
            }
        }
        this.lists[mode] = currentList;
    }

    /**
     * Copies every inventory slot with an id from 1 to 32 into 3-short rows of id, quantity and
     * inventory offset. It counts first so the array is exactly sized. Unlike `countItem`, it
     * scans past empty slots.
     */
    private void buildSpecialList(int mode) {
        int count = 0, idx = 0;
        for (int i = 0; i < inventory.length; i += 3) {
            if (inventory[i] >= 1 && inventory[i] <= 32) {
                ++count;
            }
        }
        this.specialList = new short[count * 3];
        idx = 0;
        for (int i = 0; i < inventory.length; i += 3) {
            if (inventory[i] >= 1 && inventory[i] <= 32) {
                this.specialList[idx] = inventory[i];
                this.specialList[idx + 1] = inventory[i + 1];
                this.specialList[idx + 2] = (short) i;
                idx += 3;
            }
        }
    }

    /**
     * Adds `amount` to `entity.hp[0]`, clamped to the range 0 to `hp[1]`, and does nothing while a
     * menu is open. A zero amount takes the damage branch, so it still arms the hit timers.
     */
    private void adjustHealth(Animation entity, int amount) {
        if (inMenu) {
            return;
        }
        boolean death = false, knocked = true;
        int maxHp = entity.hp[1];
        int health = entity.hp[0] + amount;
        if (amount > 0) {
            if (health > maxHp) {
                health = maxHp;
            }
        } else {
            if (health <= 0) {
                health = 0;
            }
            // Kinds 13 to 39 arm `timers[68]` and kind 0 arms `timers[67]` for 5 frames, and only
            // when idle. `updateFrame` counts them down, so repeated hits do not restart them.
            if (entity.kind >= 13 && entity.kind <= 39) {
                if (timers[68] == 0) {
                    timers[68] = 5;
                }
            }
            if (entity.kind == 0) {
                if (timers[67] == 0) {
                    timers[67] = 5;
                }
            }
        }
        entity.hp[0] = health;
        // Any change to kind 0 refreshes `timers[58]` to 20, which keeps `timers[57]` at 1 for
        // those frames in `updateFrame`.
        if (entity.kind == 0) {
            timers[58] = 20;
        }
    }

    /**
     * Advances one frame of play. The order matters: the camera and layers follow the player's
     * previous position, player movement precedes enemy contact, and death is checked only after
     * every source of damage this frame.
     */
    private void updateFrame() {
        if (timers[67] > 0) {
            --timers[67];
        }
        if (timers[68] > 0) {
            --timers[68];
        }
        this.followCamera(player, 0, 0, 0, 0);
        this.resetLayers(cameraIndex);
        this.scrollLayers(cameraIndex);

        if (player.counters[7] > 0) {
            --player.counters[7];
        }
        // `counters[6]` is cleared once the `counters[7]` countdown runs out. This closes the
        // `counters[6] == 2` window that lets movement run during an action.
        if (player.counters[7] == 0 && player.counters[6] > 0) {
            player.counters[6] = 0;
        }
        if (player.counters[1] > 0) {
            --player.counters[1];
        }
        this.updatePlayerState();
        // Movement runs only when the player is idle or the `actionReady` window is open, and
        // never in a menu. `runScript` between the two calls always runs.
        if ((player.action == 0 || this.actionReady && player.counters[6] == 2) && !this.inMenu) {
            this.stepVertical(player);
        }
        runScript(player, null);
        if (player.action == 0 || this.actionReady && player.counters[6] == 2) {
            if (!this.inMenu) {
                this.moveVertically(player);
                this.stepHorizontal(player);
            }
        }
        if (!this.inMenu) {
            updateFrames(player, cursorPos[0][0], cursorPos[0][1]);
        }
        Npc enemy = null;
        timers[80] = 0;
        for (int idx = 0; idx < this.spawnCount; ++idx) {
            enemy = this.spawnedAt(this.spawned, idx);
            if (enemy != null) {
                this.stepState(enemy);
                // Kinds 13 to 33, except in stage mode 5, are re-added through `addActor`. Those
                // whose `status[7]` differs from `currentIndex` skip contact, animation and
                // movement this frame.
                if (enemy.kind >= 13 && enemy.kind <= 33 && stageMode != 5) {
                    this.addActor(enemy);
                    if (enemy.status[7] != this.currentIndex) {
                        continue;
                    }
                }
                // Contact damage is skipped while the player is knocked back (`flags[7]`), during
                // the 10-frame grace set by `counters[1]`, and after game over.
                if (!player.flags[7]) {
                    if (player.counters[1] <= 0) {
                        if (!gameOver) {
                            if (findContact(enemy, 0, player, 0, enemy.dirBits) != null) {
                                player.counters[1] = 10;
                                int dmg = this.calcDamage(enemy, player);
                                this.adjustHealth(player, -dmg);
                                int hitEffect;
                                // Compared with hit points already reduced by this hit, and `*`
                                // binds before `>>`. Example: 20 hp left and 31 damage exceeds (20
                                // * 3) >> 1 = 30, so effect 7 plays; otherwise effect 8.
                                if (dmg > player.hp[0] * 3 >> 1) {
                                    hitEffect = 7;
                                } else {
                                    hitEffect = 8;
                                }
                                initActor(player.effects[10], 40, player.posX + getFrameCenterX((GameState) player), player.posY + getFrameOffsetY((GameState) player), enemy.facing, 1, 1, hitEffect, -1, 1, 1, -1, 1, 1);
                                initActor(player.effects[11], 40, player.posX + getFrameCenterX((GameState) player), player.posY + getFrameOffsetY((GameState) player), enemy.facing, 1, 1, 9, -1, 1, 1, -1, 1, 1);
                                this.drawNumber(player, dmg);
                                // A kind 9 enemy can set `status[5]` and raise whichever of stats
                                // 8 and 11 is larger, choosing 11 on a tie. `status[5]` stays set
                                // until `counters[16]` reaches 0 further down.
                                if (enemy.kind == 9 && randomInt(100) <= 30) {
                                    player.status[5] = 1;
                                    if (player.stats[8] > player.stats[11]) {
                                        this.applyStatBonus(8);
                                    } else {
                                        this.applyStatBonus(11);
                                    }
                                    initActor(player.effects[22], 40, getFrameCenterX((GameState) player), 0, player.facing, 1, 1, 12, -1, 0, 0, -1, 1, 1);
                                }
                                // Both thresholds use the reduced hit points. Example: 60 hp left
                                // gives a knockback threshold of 60 * 15 / 100 = 9, so 10 damage
                                // knocks back. The lighter threshold 60 / 100 is 0, so any hit
                                // interrupts while hit points are below 100.
                                if (!this.gameOver) {
                                    // Heavy hits knock the player back, lighter ones only interrupt
                                    if (dmg >= player.hp[0] * 15 / 100) {
                                        player.flags[7] = true;
                                        player.flags[9] = false;
                                        // Only bits 4 and 8 of `moveBits` are kept before bit 1 is
                                        // set. Bits 4 and 8 of `dirBits` are cleared and one is
                                        // chosen below.
                                        player.moveBits = (player.moveBits & 12) | 1;
                                        player.flags[5] = true;
                                        player.counters[5] = 1;
                                        player.counters[6] = 0;
                                        player.dirBits = player.dirBits & 3;
                                        // A stationary enemy with no target pushes away from its
                                        // own position. Otherwise the push follows the side of its
                                        // target relative to it: bit 4 when that point is to the
                                        // right, bit 8 otherwise.
                                        if (enemy.dirBits == 0 && enemy.targetId == -1) {
                                            player.dirBits = (enemy.posX > player.posX) ? (player.dirBits |= 4) : (player.dirBits |= 8);
                                        } else {
                                            player.dirBits = (enemy.targetX > enemy.posX) ? (player.dirBits |= 4) : (player.dirBits |= 8);
                                        }
                                        // The player turns toward the enemy: 1 when the enemy is
                                        // to the right, otherwise 2.
                                        player.facing = (enemy.posX > player.posX) ? (byte) 1 : (byte) 2;
                                        this.hitFlag = true;
                                        player.animDirty = true;
                                        this.setVisible(player.anim, 12);
                                        player.frame = 0;
                                        player.impulse = 1280;
                                    } else if (dmg >= player.hp[0] / 100) {
                                        player.flags[9] = false;
                                        player.animDirty = true;
                                        this.setVisible(player.anim, 11);
                                        player.frame = 0;
                                        player.dirBits = player.dirBits & 3;
                                        player.counters[6] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                this.updateFrames(enemy, this.cursorPos[0][0], this.cursorPos[0][1]);
                this.spawnUnits(enemy);
                if (enemy.pathIndex >= 0) {
                    this.moveTowardTarget(enemy);
                }
            }
        }
        this.regenStamina();
        this.chooseTarget();
        this.updateTargets();
        this.updateObjects();
        if (timers[44] > 0) {
            if (!gameOver) {
                this.tryStepOnTile(currentIndex);
            }
        }
        this.updateAimPoint(player);
        this.spawnUnits(player);
        // When `timers[27]` is 0, slots 52 and 54 are passed to `equipItem` whenever their level
        // is 3 or more.
        if (timers[27] == 0) {
            if (this.getSlotLevel(52) >= 3) {
                this.equipItem(52, 0);
            }
            if (this.getSlotLevel(54) >= 3) {
                this.equipItem(54, 0);
            }
        }
        if (player.counters[8] == 1) {
            timers[58] = 20;
            timers[35] = 20;
        }
        if (timers[58] > 0) {
            --timers[58];
            timers[57] = 1;
        }
        if (timers[58] <= 0) {
            timers[57] = 0;
        }
        // `timers[29]` slides between -35 and 0. It rises by 8 while `timers[57]` or `timers[59]`
        // is 1, taking 5 frames from -35 to 0. Otherwise it falls by 4, taking 9 frames to reach
        // -35.
        if (timers[57] != 1 && timers[59] != 1) {
            if (timers[29] > -35) {
                timers[29] -= 4;
                if (timers[29] < -35) {
                    timers[29] = -35;
                }
            }
        } else if (timers[29] < 0) {
            timers[29] += 8;
            if (timers[29] > 0) {
                timers[29] = 0;
            }
        }
        if (timers[35] > 0) {
            timers[33] = 1;
            --timers[35];
        }
        if (timers[35] <= 0) {
            timers[33] = 0;
        }
        // The same kind of slide for `timers[32]` between 0 and 46, driven by `timers[33]` and
        // `timers[49]`. Rising by 8 takes 6 frames (48 clamps to 46).
        if (timers[33] != 1 && timers[49] != 1) {
            if (timers[32] > 0) {
                timers[32] -= 4;
                if (timers[32] < 0) {
                    timers[32] = 0;
                }
            }
        } else if (timers[32] < 46) {
            timers[32] += 8;
            if (timers[32] > 46) {
                timers[32] = 46;
            }
        }
        if (!this.gameOver) {
            // Heals only while `status[4]` is 0, animation 1 is showing and hit points are below
            // max. Example: `stats[6]` of 20 gives 5 * 120 / 100 = 6 per frame.
            if (player.status[4] == 0 && player.anim[0] == 1) {
                if (player.hp[0] < player.hp[1]) {
                    this.adjustHealth(player, 5 * (100 + player.stats[6]) / 100);
                }
            }
        }
        if (player.flags[11]) {
            if (player.stats[3] < 100) {
                // The bitwise `&` of the two 0/1 values acts as a logical and: 3 damage per frame
                // while alive with neither direction bit 4 nor 8 set.
                if (((player.hp[0] > 0 ? 1 : 0) & ((player.dirBits & 12) == 0 ? 1 : 0)) != 0) {
                    timers[58] = 20;
                    this.adjustHealth(player, -3);
                }
                if (player.hp[0] < 0) {
                    player.hp[0] = 0;
                }
            }
            // `timers[40]` alternates between 1 and 0, so one of effects 23-25 is started every
            // other frame in the first slot whose slot 8 is 0.
            if (timers[40] <= 0) {
                for (int idx = 0; idx < 3; ++idx) {
                    if (player.effects[23 + idx][8] == 0) {
                        initActor(player.effects[23 + idx], 42, player.posX, player.posY + 5, player.facing, 1, 1, 0, -1, 1, 1, -1, 1, 1);
                        break;
                    }
                }
                timers[40] = 1;
            } else {
                --timers[40];
            }
        } else {
            for (int idx = 0; idx < 3; ++idx) {
                initActor(player.effects[23 + idx], 42, 0, 0, player.facing, 1, 0, 0, -1, 0, 0, -1, 1, 1);
            }
        }
        if (timers[36] > 0) {
            --timers[36];
        }
        // `timers[36]` is a 750-frame cooldown that starts counting down once set. This check runs
        // before the `counters[15]` test below, so `status[4]` stays 1 past this frame only while
        // `counters[15]` is positive.
        if (timers[11] == 1) {
            if (timers[36] <= 0) {
                timers[36] = 750;
                player.status[4] = 1;
                this.applyDefenseBonus();
                initActor(player.effects[21], 40, getFrameCenterX((GameState) player), 45, player.facing, 1, 1, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[15] > 0) {
            --player.counters[15];
            if (player.hp[0] > 0) {
                timers[58] = 20;
                this.adjustHealth(player, -3);
            }
            if (player.hp[0] < 0) {
                player.hp[0] = 0;
            }
        }
        // When the countdown is at 0, the status is cleared and effect 21 is restarted with 0 in
        // place of the 1 used to start it, but only if its slot 8 shows it active.
        if (player.counters[15] == 0) {
            player.status[4] = 0;
            if (player.effects[21][8] == 1) {
                initActor(player.effects[21], 40, 0, 45, player.facing, 1, 0, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[16] > 0) {
            --player.counters[16];
        }
        if (player.counters[16] == 0) {
            player.status[5] = 0;
            if (player.effects[22][8] == 1) {
                initActor(player.effects[22], 40, 0, 0, player.facing, 1, 0, 12, -1, 0, 0, -1, 1, 1);
            }
        }
        this.runStageScript();
        // Runs once, on the first frame hit points reach 0. It resets status, starts death
        // animation 13 and zeroes every slot counter.
        if (player.hp[0] <= 0 && !this.gameOver) {
            this.gameOver = true;
            player.status = new int[6];
            player.counters[10] = 0;
            player.counters[8] = 0;
            player.animDirty = true;
            this.setVisible(player.anim, 13);
            player.frame = 0;
            player.impulse = 1280;
            for (int playerIdx = 0; playerIdx < this.slotCounters.length; ++playerIdx) {
                this.slotCounters[playerIdx] = 0;
            }
            this.unloadSounds();
            this.phase = 0;
        }
        if (!this.inMenu && this.gameOver) {
            // A frame of -1 on animation 13 is taken as the end of the death animation. Outside
            // menus, the sound bank and sound 14 are then set up.
            if (player.anim[0] == 13 && player.frame == -1) {
                this.setVisible(soundBank, 42);
                this.unloadSounds();
                this.loadSound(soundIds[14], 1, 1);
                this.phase = 0;
            }
        }
    }

    /**
     * Selects `data[idx]` as the scene and stores the three parameters in `timers[23]` to
     * `timers[25]`.
     */
    private void setSceneData(String[][][] data, int idx, int param1, int param2, int param3) {
        sceneData = data[idx];
        timers[23] = param1;
        timers[24] = param2;
        timers[25] = param3;
    }
}
