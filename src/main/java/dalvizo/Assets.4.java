/*
 * Runs the menu lists and the per-frame play loop over a shared pool of inherited state: `paletteIndices`
 * and `objectiveTextUnused` (flat short arrays of fixed-width records), the player's equip slots, and the
 * numbered `tileMetadata` and `counters` arrays. The list builders write 7-short rows into
 * `shopItems`, `pathWaypoints`, `itemCounts` or `levelLayouts[mode]`, and point `shopPrices` at whichever one
 * the menu should show. The requirement checks read (item id, quantity) pairs from cost tables
 * through `countItem`, and the pay methods consume those pairs and subtract the table's last value
 * from `player.money[0]`. `updateOverlay` steps the camera, player, spawned enemies, contact damage,
 * status timers and game-over handling in a fixed order each frame. `adjustHealth` is the shared
 * hit-point setter used by that loop.
 */
package dalvizo;

import game.Animation;
import game.GameState;
import game.Npc;

public class Assets extends FrameData {

    /**
     * Together with `player.counters[6] == 2`, lets `updateOverlay` run the vertical and horizontal
     * movement steps even while `player.attackPhase` is non-zero.
     */
    boolean actionReady = false;
    /**
     * Set to true by `updateOverlay` whenever a contact hit is heavy enough to knock the player
     * back.
     */
    boolean hitFlag = false;

    /**
     * Rebuilds `shopItems` for tab `mode` from records in `paletteIndices` with a positive value in
     * slot 1 and an id below 100. The player's equipped row is placed first and marked with 1 in
     * slot 6. Tab kind 2 instead replaces the list with the sub-items of the row chosen in
     * `skillCooldownTable`.
     */
    private void buildVisibleEntries(int mode) {
        int count = 0, playerPresent = 0, playerSlot = 0, idx = 0;
        switch (mode) {
            case 1:
                // Kinds 0 and 1 keep only ids whose `equipmentTable` slot 5 is positive. That slot is
                // also the sub-item count read by the kind-2 branch and by `loadSubEntries`.
                if (skillLevels[mode] == 0 || skillLevels[mode] == 1) {
                    for (int i = 0; i < this.paletteIndices.length; i += 7) {
                        if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 == 0 && this.equipmentTable[this.paletteIndices[i]][5] > 0) {
                            count++;
                        }
                    }

                    // The player row counts only if slot 0 holds an id at or above
                    // `rangeSteps[0]`, so an empty equip slot adds no row.
                    if (player.spawnTable[0][0] >= rangeSteps[0] && this.equipmentTable[player.spawnTable[0][0]][5] > 0) {
                        playerPresent = 1;
                        count++;
                    }

                    // Each row is 7 shorts: id, 0, offset of the source record in `paletteIndices`, three
                    // values copied from that record, and a player flag in slot 6.
                    shopItems = new short[count * 7];
                    if (playerPresent != 0) {
                        playerSlot = 0;

                        for (int i = 0; i < 7; i++) {
                            shopItems[playerSlot + i] = player.spawnTable[0][i];
                        }

                        // Slot 6 is copied from the equip slot on the line above and then
                        // overwritten with 1. This marks the row as the player's, so the kind-2
                        // branch reads sub-items from `spawnTable` instead of `paletteIndices`.
                        shopItems[playerSlot + 6] = 1;
                        playerSlot += 7;
                    }

                    idx = 0;

                    for (int i = 0; i < this.paletteIndices.length; i += 7) {
                        if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 == 0 && this.equipmentTable[this.paletteIndices[i]][5] > 0) {
                            // `idx` stays 0 here, so `playerSlot` alone advances the write
                            // position. It starts at 7 when a player row exists and at 0
                            // otherwise.
                            shopItems[playerSlot + idx] = this.paletteIndices[i];
                            shopItems[playerSlot + idx + 1] = 0;
                            shopItems[playerSlot + idx + 2] = (short) i;
                            shopItems[playerSlot + idx + 3] = this.paletteIndices[i + 3];
                            shopItems[playerSlot + idx + 4] = this.paletteIndices[i + 4];
                            shopItems[playerSlot + idx + 5] = this.paletteIndices[i + 5];
                            playerSlot += 7;
                        }
                    }
                } else if (skillLevels[mode] == 2) {
                    // Expand the selected entry into its sub-items
                    int n = this.equipmentTable[skillCooldownTable[mode][0][0]][5];
                    boolean playerPl = false;
                    int idx2 = 0;
                    // `skillCooldownTable[mode][0][2]` is a row number, so it is multiplied by 7 to reach
                    // the row. A flagged row takes its sub-items from the player. Any other row
                    // takes them from the `paletteIndices` record whose offset is stored in slot 2.
                    if (shopItems[skillCooldownTable[mode][0][2] * 7 + 6] == 1) {
                        playerPl = true;
                        idx2 = 0;
                    } else {
                        idx2 = shopItems[skillCooldownTable[mode][0][2] * 7 + 2];
                    }

                    // The new list has one 7-short row per sub-item. For example, n = 3 gives 21
                    // shorts, and only slot 0 plus slot 6 or slot 2 are filled.
                    shopItems = new short[n * 7];

                    for (int i = 0; i < n; i++) {
                        if (playerPl) {
                            // The player's sub-items sit at `spawnTable[0][3]` onward, the same
                            // positions that hold a record's sub-items at `paletteIndices[offset + 3]`
                            // onward.
                            shopItems[i * 7] = player.spawnTable[0][i + 3];
                            shopItems[i * 7 + 6] = 1;
                        } else {
                            shopItems[i * 7] = this.paletteIndices[idx2 + 3 + i];
                            shopItems[i * 7 + 2] = (short) idx2;
                        }
                    }
                }
                break;
            case 0:
                for (int i = 0; i < this.paletteIndices.length; i += 7) {
                    // Same row layout as tab kind 1, but an item qualifies only when it has a
                    // non-empty `attackBoxes` row. That row is indexed by id minus
                    // `rangeSteps[0]`.
                    if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 == 0 && this.attackBoxes[this.paletteIndices[i] - rangeSteps[0]].length > 0) {
                        count++;
                    }
                }

                if (player.spawnTable[0][0] >= rangeSteps[0] && this.attackBoxes[player.spawnTable[0][0] - rangeSteps[0]].length > 0) {
                    playerPresent = 1;
                    count++;
                }

                // Example: two qualifying records plus an equipped player item give count 3, a
                // 21-short list, the player row at 0..6 and the records at 7 and 14.
                shopItems = new short[count * 7];
                if (playerPresent != 0) {
                    idx = 0;

                    for (int ix = 0; ix < 7; ix++) {
                        shopItems[idx + ix] = player.spawnTable[0][ix];
                    }

                    shopItems[idx + 6] = 1;
                    idx += 7;
                }

                for (int i = 0; i < this.paletteIndices.length; i += 7) {
                    if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 == 0 && this.attackBoxes[this.paletteIndices[i] - rangeSteps[0]].length > 0) {
                        shopItems[idx] = this.paletteIndices[i];
                        shopItems[idx + 1] = 0;
                        shopItems[idx + 2] = (short) i;
                        shopItems[idx + 3] = this.paletteIndices[i + 3];
                        shopItems[idx + 4] = this.paletteIndices[i + 4];
                        shopItems[idx + 5] = this.paletteIndices[i + 5];
                        idx += 7;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks `objectiveTextUnused` in 3-short slots and returns `itemId` at the first slot holding it, or 0
     * when none does. Id 0 therefore always yields 0.
     */
    private int findOwnedItem(int itemId) {
        for (int i = 0; i < objectiveTextUnused.length; i += 3) {
            if (objectiveTextUnused[i] > 0 && objectiveTextUnused[i] == itemId) {
                return itemId;
            }
        }
        return 0;
    }

    /**
     * Builds one 7-short row per group in `itemRanges`. Slot 0 holds the next upgrade id
     * (group * 100 + level) and slot 1 holds a state code; the result is shown through
     * `shopPrices`.
     */
    private void buildUpgradeStates(int itemId) {
        int cat = 0, lvl = 0, j = 0, max = 0, base = 0;
        itemCounts = new short[itemRanges.length * 7];

        int entry = 0;
        for (int i = 0; i < itemRanges.length; ++i) {
            int target;
            // When `pathWaypoints[itemId]` encodes this group with a level above 0, the next level after
            // it is offered; otherwise the group's default level plus 1. Example: 203 in group 2
            // gives 204, meaning group 2, level 4.
            if (pathWaypoints[itemId] % 100 > 0 && pathWaypoints[itemId] / 100 == i) {
                target = pathWaypoints[itemId] + 1;
            } else {
                target = itemRanges[i] + 1;
            }
            itemCounts[entry] = (short) target;
            
            // 1 = affordable, 2 = requirements met but not enough money, 0 = requirements missing
            if (meetsUpgradeRequirements(itemCounts[entry])) {
                itemCounts[entry + 1] = 1;
                cat = itemCounts[entry] / 100;
                lvl = itemCounts[entry] % 100;
                // The last value of an upgrade cost row is its money price. Requirements being met
                // guarantees that `lvl` is inside the table, so this index is in range.
                if (player.money[0] < hitFrames[cat][lvl][hitFrames[cat][lvl].length - 1]) {
                    itemCounts[entry + 1] = 2;
                }
            } else {
                itemCounts[entry + 1] = 0;
            }
            
            entry += 7;
        }
        
        // `shopPrices` and `itemCounts` now refer to the same array, so later writes to either show
        // in both.
        shopPrices = itemCounts;
    }

    /**
     * Expects `index` to be the start of a row in `shopItems`. Sub-ids are read from positions
     * `index + 3` onward, and the row count comes from slot 5 of that item's `equipmentTable` entry.
     */
    private void loadSubEntries(int index) {
        short subsubId = shopItems[index];
        pathWaypoints = new short[equipmentTable[subsubId][5] * 7];
        for (int i = 0; i < equipmentTable[subsubId][5]; ++i) {
            pathWaypoints[i * 7] = shopItems[i + index + 3];
            pathWaypoints[i * 7 + 1] = shopItems[i + index + 2];
        }
        shopPrices = pathWaypoints;
    }

    /**
     * Ids come in blocks of four: 5-8, 9-12, 13-16, 17-20 and 21-24. Returns true when the
     * inventory (`objectiveTextUnused`) holds at least one of any id in the block containing `group`. For example, 10 sums
     * the counts of 9 through 12; values outside 5..24 return false.
     */
    public boolean isGroupOwned(int group) {
        int cnt = 0, result = 0;
        if (group >= 5 && group <= 8) {
            for (int i = 5; i <= 8; ++i) {
                cnt += countItem(i, objectiveTextUnused);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 9 && group <= 12) {
            for (int i = 9; i <= 12; ++i) {
                cnt += countItem(i, objectiveTextUnused);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 13 && group <= 16) {
            for (int i = 13; i <= 16; ++i) {
                cnt += countItem(i, objectiveTextUnused);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 17 && group <= 20) {
            for (int i = 17; i <= 20; ++i) {
                cnt += countItem(i, objectiveTextUnused);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 21 && group <= 24) {
            for (int i = 21; i <= 24; ++i) {
                cnt += countItem(i, objectiveTextUnused);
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
     * covered by the inventory (`objectiveTextUnused`); money is not checked here. `itemId` indexes `attackBoxes` directly.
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
        for (int i = 0; i < attackBoxes[itemId][mode].length - 4; i += 2) {
            check &= attackBoxes[itemId][mode][i + 1] <= countItem(attackBoxes[itemId][mode][i], objectiveTextUnused) ? 1 : 0;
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
        if (level >= hitFrames[group].length) {
            return false;
        }
        for (int i = 0, j = 0; i < hitFrames[group][level].length - 2; i += 2, ++j) {
            if (countItem(hitFrames[group][level][i], objectiveTextUnused) < hitFrames[group][level][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The recipe index is relative to the start of its category in `rangeSteps`. The
     * last three values of the row are skipped, and the check stops at the first item in short
     * supply.
     */
    private boolean meetsCraftRequirements(int craftId, int stage) {
        int ok = 1;
        int category = craftId / 100;
        int recipe = craftId - rangeSteps[category];
        for (int i = 0, j = 0; i < projectileSprites[category][recipe].length - 3; i += 2, ++j) {
            if (countItem(projectileSprites[category][recipe][i], objectiveTextUnused) < projectileSprites[category][recipe][i + 1]) {
                ok = 0;
                break;
            }
        }
        return ok != 0;
    }

    /**
     * `paramTable` rows follow the `attackBoxes` layout: pairs, then four trailing values.
     */
    private boolean meetsAltRequirements(int itemId) {
        for (int i = 0, j = 0; i < paramTable[itemId].length - 4; i += 2, ++j) {
            if (countItem(paramTable[itemId][i], objectiveTextUnused) < paramTable[itemId][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects the requirements for the same `itemId` and cost set to have been checked first.
     * `mode` is the 0 or 1 that `meetsRequirements` derives from the stage. Each pair's quantity
     * is passed negated to both `addToSlots` and `compactSlots`.
     */
    private void payCost(int itemId, int mode) {
        int satisfied = 0, i = 0, j = 0;
        for (i = 0, j = 0; i < attackBoxes[itemId][mode].length - 4; i += 2, ++j) {
            satisfied = countItem(attackBoxes[itemId][mode][i], objectiveTextUnused);
            this.addToSlots(attackBoxes[itemId][mode][i], -attackBoxes[itemId][mode][i + 1], 99, 1, -1, null, objectiveTextUnused, 3);
            compactSlots(objectiveTextUnused, 99, -attackBoxes[itemId][mode][i + 1], 3);
        }
        // Money is charged from the row's last value and clamped at 0 if it goes negative.
        player.money[0] -= attackBoxes[itemId][mode][attackBoxes[itemId][mode].length - 1];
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
        for (int i = 0, j = 0; i < hitFrames[group][level].length - 2; i += 2, ++j) {
            satisfied = countItem(hitFrames[group][level][i], objectiveTextUnused);
            this.addToSlots(hitFrames[group][level][i], -hitFrames[group][level][i + 1], 99, 1, -1, null, objectiveTextUnused, 3);
            compactSlots(objectiveTextUnused, 99, -hitFrames[group][level][i + 1], 3);
        }
        player.money[0] -= hitFrames[group][level][hitFrames[group][level].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Counterpart of `meetsAltRequirements` for `paramTable` rows: consumes the pairs, then
     * charges the row's last value as money.
     */
    private void payAltCost(int itemId) {
        int satisfied = 0;
        for (int i = 0, j = 0; i < paramTable[itemId].length - 4; i += 2, ++j) {
            satisfied = countItem(paramTable[itemId][i], objectiveTextUnused);
            this.addToSlots(paramTable[itemId][i], -paramTable[itemId][i + 1], 99, 1, -1, null, objectiveTextUnused, 3);
            compactSlots(objectiveTextUnused, 99, -paramTable[itemId][i + 1], 3);
        }
        player.money[0] -= paramTable[itemId][paramTable[itemId].length - 1];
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
        int recipe = craftId - rangeSteps[category];

        for (int i = 0, j = 0; i < projectileSprites[category][recipe].length - 3; i += 2, ++j) {
            this.addToSlots(projectileSprites[category][recipe][i], -projectileSprites[category][recipe][i + 1], 99, 1, -1, null, objectiveTextUnused, 3);
            compactSlots(objectiveTextUnused, 99, -projectileSprites[category][recipe][i + 1], 3);
        }
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Lists ids of 100 and above, that is category 1 and up. First come the player's equip slots 1
     * and on, each filled when it holds an id at or above its category start. Then come `paletteIndices`
     * records with a positive slot 1. The result is stored in `levelLayouts[mode]` and left in
     * `shopItems`.
     */
    private void buildListFor(int mode) {
        int count = 0, playerPresent = 0, idx = 0;
        shopItems = null;
        for (int i = 0; i < this.paletteIndices.length; i += 7) {
            if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 > 0) {
                ++count;
            }
        }
        // Slot 0 of `spawnTable` is skipped here because category 0 is listed by
        // `buildVisibleEntries`.
        for (int i = 1; i < player.spawnTable.length; ++i) {
            if (player.spawnTable[i][0] >= rangeSteps[i]) {
                ++count;
                playerPresent = 1;
            }
        }
        shopItems = new short[count * 7];
        if (playerPresent != 0) {
            idx = 0;
            for (int i = 1; i < player.spawnTable.length; ++i) {
                if (player.spawnTable[i][0] >= rangeSteps[i]) {
                    // Player rows carry the id, slot 2 of the equip slot, and the flag 1 in slot
                    // 6. Record rows below carry the id, the record's slot 2 value in slot 1, and
                    // the record's offset in slot 2.
                    shopItems[idx] = player.spawnTable[i][0];
                    shopItems[idx + 2] = player.spawnTable[i][2];
                    shopItems[idx + 6] = 1;
                    idx += 7;
                }
            }
        }
        for (int i = 0; i < this.paletteIndices.length; i += 7) {
            if (this.paletteIndices[i + 1] > 0 && this.paletteIndices[i] / 100 > 0) {
                shopItems[idx] = this.paletteIndices[i];
                shopItems[idx + 1] = this.paletteIndices[i + 2];
                shopItems[idx + 2] = (short) i;
                idx += 7;
            }
        }
        this.levelLayouts[mode] = shopItems;
    }

    /**
     * Copies every inventory (`objectiveTextUnused`) slot with an id from 1 to 32 into 3-short rows of id, quantity and
     * inventory offset. It counts first so the array is exactly sized. Unlike `countItem`, it
     * scans past empty slots.
     */
    private void buildSpecialList(int mode) {
        int count = 0, idx = 0;
        for (int i = 0; i < objectiveTextUnused.length; i += 3) {
            if (objectiveTextUnused[i] >= 1 && objectiveTextUnused[i] <= 32) {
                ++count;
            }
        }
        this.enemyIds = new short[count * 3];
        idx = 0;
        for (int i = 0; i < objectiveTextUnused.length; i += 3) {
            if (objectiveTextUnused[i] >= 1 && objectiveTextUnused[i] <= 32) {
                this.enemyIds[idx] = objectiveTextUnused[i];
                this.enemyIds[idx + 1] = objectiveTextUnused[i + 1];
                this.enemyIds[idx + 2] = (short) i;
                idx += 3;
            }
        }
    }

    /**
     * Adds `amount` to `entity.maxVelocity[0]`, clamped to the range 0 to `maxVelocity[1]`, and does nothing while a
     * menu is open. A zero amount takes the damage branch, so it still arms the hit timers.
     */
    private void adjustHealth(Animation entity, int amount) {
        if (isShopOpen) {
            return;
        }
        boolean death = false, knocked = true;
        int maxHp = entity.maxVelocity[1];
        int health = entity.maxVelocity[0] + amount;
        if (amount > 0) {
            if (health > maxHp) {
                health = maxHp;
            }
        } else {
            if (health <= 0) {
                health = 0;
            }
            // Kinds 13 to 39 arm `tileMetadata[68]` and kind 0 arms `tileMetadata[67]` for 5 frames, and only
            // when idle. `updateOverlay` counts them down, so repeated hits do not restart them.
            if (entity.bonus >= 13 && entity.bonus <= 39) {
                if (tileMetadata[68] == 0) {
                    tileMetadata[68] = 5;
                }
            }
            if (entity.bonus == 0) {
                if (tileMetadata[67] == 0) {
                    tileMetadata[67] = 5;
                }
            }
        }
        entity.maxVelocity[0] = health;
        // Any change to kind 0 refreshes `tileMetadata[58]` to 20, which keeps `tileMetadata[57]` at 1 for
        // those frames in `updateOverlay`.
        if (entity.bonus == 0) {
            tileMetadata[58] = 20;
        }
    }

    /**
     * Advances one frame of play. The order matters: the camera and layers follow the player's
     * previous position, player movement precedes enemy contact, and death is checked only after
     * every source of damage this frame.
     */
    private void updateOverlay() {
        if (tileMetadata[67] > 0) {
            --tileMetadata[67];
        }
        if (tileMetadata[68] > 0) {
            --tileMetadata[68];
        }
        this.followCamera(player, 0, 0, 0, 0);
        this.resetLayers(sceneryStage);
        this.scrollLayers(sceneryStage);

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
        if ((player.attackPhase == 0 || this.actionReady && player.counters[6] == 2) && !this.isShopOpen) {
            this.stepVertical(player);
        }
        runScript(player, null);
        if (player.attackPhase == 0 || this.actionReady && player.counters[6] == 2) {
            if (!this.isShopOpen) {
                this.moveVertically(player);
                this.stepHorizontal(player);
            }
        }
        if (!this.isShopOpen) {
            updateFrames(player, cameraOffset[0][0], cameraOffset[0][1]);
        }
        Npc enemy = null;
        tileMetadata[80] = 0;
        for (int idx = 0; idx < this.activeCount; ++idx) {
            enemy = this.getUnit(this.actors, idx);
            if (enemy != null) {
                this.stepState(enemy);
                // Kinds 13 to 33, except in scenery 5, run the room wait-and-relocate cycle of
                // `updateCooldown`. Those whose `slots[7]` (room) differs from `mapLayer` skip
                // contact, animation and movement this frame.
                if (enemy.bonus >= 13 && enemy.bonus <= 33 && sceneryStage != 5) {
                    this.updateCooldown(enemy);
                    if (enemy.slots[7] != this.mapLayer) {
                        continue;
                    }
                }
                // Contact damage is skipped while the player is knocked back (`flags[7]`), during
                // the 10-frame grace set by `counters[1]`, and after game over.
                if (!player.flags[7]) {
                    if (player.counters[1] <= 0) {
                        if (!isSkillMenuOpen) {
                            if (evaluateMove(enemy, 0, player, 0, enemy.rotation) != null) {
                                player.counters[1] = 10;
                                int dmg = this.calcDamage(enemy, player);
                                this.adjustHealth(player, -dmg);
                                int hitEffect;
                                // Compared with hit points already reduced by this hit, and `*`
                                // binds before `>>`. Example: 20 hp left and 31 damage exceeds (20
                                // * 3) >> 1 = 30, so effect 7 plays; otherwise effect 8.
                                if (dmg > player.maxVelocity[0] * 3 >> 1) {
                                    hitEffect = 7;
                                } else {
                                    hitEffect = 8;
                                }
                                initActor(player.tileMap[10], 40, player.x + getFrameCenterX((GameState) player), player.y + getFrameOffsetY((GameState) player), enemy.team, 1, 1, hitEffect, -1, 1, 1, -1, 1, 1);
                                initActor(player.tileMap[11], 40, player.x + getFrameCenterX((GameState) player), player.y + getFrameOffsetY((GameState) player), enemy.team, 1, 1, 9, -1, 1, 1, -1, 1, 1);
                                this.drawNumber(player, dmg);
                                // A kind 9 enemy can set `stats[5]` and raise whichever of
                                // itemCounts 8 and 11 is larger, choosing 11 on a tie. `stats[5]` stays set
                                // until `counters[16]` reaches 0 further down.
                                if (enemy.bonus == 9 && randomModuloTildeSlash(100) <= 30) {
                                    player.stats[5] = 1;
                                    if (player.itemCounts[8] > player.itemCounts[11]) {
                                        this.applyStatBonus(8);
                                    } else {
                                        this.applyStatBonus(11);
                                    }
                                    initActor(player.tileMap[22], 40, getFrameCenterX((GameState) player), 0, player.team, 1, 1, 12, -1, 0, 0, -1, 1, 1);
                                }
                                // Both thresholds use the reduced hit points. Example: 60 hp left
                                // gives a knockback threshold of 60 * 15 / 100 = 9, so 10 damage
                                // knocks back. The lighter threshold 60 / 100 is 0, so any hit
                                // interrupts while hit points are below 100.
                                if (!this.isSkillMenuOpen) {
                                    // Heavy hits knock the player back, lighter ones only interrupt
                                    if (dmg >= player.maxVelocity[0] * 15 / 100) {
                                        player.flags[7] = true;
                                        player.flags[9] = false;
                                        // Only bits 4 and 8 of `scale` are kept before bit 1 is
                                        // set. Bits 4 and 8 of `rotation` are cleared and one is
                                        // chosen below.
                                        player.scale = (short) ((player.scale & 12) | 1);
                                        player.flags[5] = true;
                                        player.counters[5] = 1;
                                        player.counters[6] = 0;
                                        player.rotation = (short) (player.rotation & 3);
                                        // A stationary enemy with no target pushes away from its
                                        // own position. Otherwise the push follows its travel: bit
                                        // 4 when the point it left (`ox`) is to its right, bit 8
                                        // otherwise.
                                        if (enemy.rotation == 0 && enemy.targetId == -1) {
                                            player.rotation = (enemy.x > player.x) ? (player.rotation |= 4) : (player.rotation |= 8);
                                        } else {
                                            player.rotation = (enemy.ox > enemy.x) ? (player.rotation |= 4) : (player.rotation |= 8);
                                        }
                                        // The player turns toward the enemy: 1 when the enemy is
                                        // to the right, otherwise 2.
                                        player.team = (enemy.x > player.x) ? (byte) 1 : (byte) 2;
                                        this.hitFlag = true;
                                        player.visible2 = true;
                                        this.pushByte(player.directionBytes, 12);
                                        player.stepIndex = 0;
                                        player.level = 1280;
                                    } else if (dmg >= player.maxVelocity[0] / 100) {
                                        player.flags[9] = false;
                                        player.visible2 = true;
                                        this.pushByte(player.directionBytes, 11);
                                        player.stepIndex = 0;
                                        player.rotation = (short) (player.rotation & 3);
                                        player.counters[6] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                this.updateFrames(enemy, this.cameraOffset[0][0], this.cameraOffset[0][1]);
                this.spawnUnits(enemy);
                if (enemy.targetIndex >= 0) {
                    this.moveTowardTarget(enemy);
                }
            }
        }
        this.regenStamina();
        this.chooseTarget();
        this.updateTargets();
        this.updateObjects();
        if (tileMetadata[44] > 0) {
            if (!isSkillMenuOpen) {
                this.tryStepOnTile(mapLayer);
            }
        }
        this.updateAimPoint(player);
        this.spawnUnits(player);
        // When `tileMetadata[27]` is 0, slots 52 and 54 are passed to `equipItem` whenever their level
        // is 3 or more.
        if (tileMetadata[27] == 0) {
            if (this.getSlotLevel(52) >= 3) {
                this.equipItem(52, 0);
            }
            if (this.getSlotLevel(54) >= 3) {
                this.equipItem(54, 0);
            }
        }
        if (player.counters[8] == 1) {
            tileMetadata[58] = 20;
            tileMetadata[35] = 20;
        }
        if (tileMetadata[58] > 0) {
            --tileMetadata[58];
            tileMetadata[57] = 1;
        }
        if (tileMetadata[58] <= 0) {
            tileMetadata[57] = 0;
        }
        // `tileMetadata[29]` slides between -35 and 0. It rises by 8 while `tileMetadata[57]` or `tileMetadata[59]`
        // is 1, taking 5 frames from -35 to 0. Otherwise it falls by 4, taking 9 frames to reach
        // -35.
        if (tileMetadata[57] != 1 && tileMetadata[59] != 1) {
            if (tileMetadata[29] > -35) {
                tileMetadata[29] -= 4;
                if (tileMetadata[29] < -35) {
                    tileMetadata[29] = -35;
                }
            }
        } else if (tileMetadata[29] < 0) {
            tileMetadata[29] += 8;
            if (tileMetadata[29] > 0) {
                tileMetadata[29] = 0;
            }
        }
        if (tileMetadata[35] > 0) {
            tileMetadata[33] = 1;
            --tileMetadata[35];
        }
        if (tileMetadata[35] <= 0) {
            tileMetadata[33] = 0;
        }
        // The same kind of slide for `tileMetadata[32]` between 0 and 46, driven by `tileMetadata[33]` and
        // `tileMetadata[49]`. Rising by 8 takes 6 frames (48 clamps to 46).
        if (tileMetadata[33] != 1 && tileMetadata[49] != 1) {
            if (tileMetadata[32] > 0) {
                tileMetadata[32] -= 4;
                if (tileMetadata[32] < 0) {
                    tileMetadata[32] = 0;
                }
            }
        } else if (tileMetadata[32] < 46) {
            tileMetadata[32] += 8;
            if (tileMetadata[32] > 46) {
                tileMetadata[32] = 46;
            }
        }
        if (!this.isSkillMenuOpen) {
            // Heals only while `stats[4]` is 0, state 1 is running and hit points are below
            // max. Example: `itemCounts[6]` of 20 gives 5 * 120 / 100 = 6 per frame.
            if (player.stats[4] == 0 && player.directionBytes[0] == 1) {
                if (player.maxVelocity[0] < player.maxVelocity[1]) {
                    this.adjustHealth(player, 5 * (100 + player.itemCounts[6]) / 100);
                }
            }
        }
        if (player.flags[11]) {
            if (player.itemCounts[3] < 100) {
                // The bitwise `&` of the two 0/1 values acts as a logical and: 3 damage per frame
                // while alive with neither direction bit 4 nor 8 set.
                if (((player.maxVelocity[0] > 0 ? 1 : 0) & ((player.rotation & 12) == 0 ? 1 : 0)) != 0) {
                    tileMetadata[58] = 20;
                    this.adjustHealth(player, -3);
                }
                if (player.maxVelocity[0] < 0) {
                    player.maxVelocity[0] = 0;
                }
            }
            // `tileMetadata[40]` alternates between 1 and 0, so one of effects 23-25 is started every
            // other frame in the first slot whose slot 8 is 0.
            if (tileMetadata[40] <= 0) {
                for (int idx = 0; idx < 3; ++idx) {
                    if (player.tileMap[23 + idx][8] == 0) {
                        initActor(player.tileMap[23 + idx], 42, player.x, player.y + 5, player.team, 1, 1, 0, -1, 1, 1, -1, 1, 1);
                        break;
                    }
                }
                tileMetadata[40] = 1;
            } else {
                --tileMetadata[40];
            }
        } else {
            for (int idx = 0; idx < 3; ++idx) {
                initActor(player.tileMap[23 + idx], 42, 0, 0, player.team, 1, 0, 0, -1, 0, 0, -1, 1, 1);
            }
        }
        if (tileMetadata[36] > 0) {
            --tileMetadata[36];
        }
        // `tileMetadata[36]` is a 750-frame cooldown that starts counting down once set. This check runs
        // before the `counters[15]` test below, so `stats[4]` stays 1 past this frame only while
        // `counters[15]` is positive.
        if (tileMetadata[11] == 1) {
            if (tileMetadata[36] <= 0) {
                tileMetadata[36] = 750;
                player.stats[4] = 1;
                this.applyDefenseBonus();
                initActor(player.tileMap[21], 40, getFrameCenterX((GameState) player), 45, player.team, 1, 1, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[15] > 0) {
            --player.counters[15];
            if (player.maxVelocity[0] > 0) {
                tileMetadata[58] = 20;
                this.adjustHealth(player, -3);
            }
            if (player.maxVelocity[0] < 0) {
                player.maxVelocity[0] = 0;
            }
        }
        // When the countdown is at 0, the status is cleared and effect 21 is restarted with 0 in
        // place of the 1 used to start it, but only if its slot 8 shows it active.
        if (player.counters[15] == 0) {
            player.stats[4] = 0;
            if (player.tileMap[21][8] == 1) {
                initActor(player.tileMap[21], 40, 0, 45, player.team, 1, 0, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[16] > 0) {
            --player.counters[16];
        }
        if (player.counters[16] == 0) {
            player.stats[5] = 0;
            if (player.tileMap[22][8] == 1) {
                initActor(player.tileMap[22], 40, 0, 0, player.team, 1, 0, 12, -1, 0, 0, -1, 1, 1);
            }
        }
        this.runStageScript();
        // Runs once, on the first frame hit points reach 0. It resets status, starts death
        // animation 13 and zeroes every slot counter.
        if (player.maxVelocity[0] <= 0 && !this.isSkillMenuOpen) {
            this.isSkillMenuOpen = true;
            player.stats = new int[6];
            player.counters[10] = 0;
            player.counters[8] = 0;
            player.visible2 = true;
            this.pushByte(player.directionBytes, 13);
            player.stepIndex = 0;
            player.level = 1280;
            for (int playerIdx = 0; playerIdx < this.soundIds.length; ++playerIdx) {
                this.soundIds[playerIdx] = 0;
            }
            this.unloadSounds();
            this.weaponIndex = 0;
        }
        if (!this.isShopOpen && this.isSkillMenuOpen) {
            // A script position of -1 in state 13 is taken as the end of the death animation.
            // Outside menus, sub-screen 42 (failed) and the failed tune areaMusicIndex[14] are then
            // set up.
            if (player.directionBytes[0] == 13 && player.stepIndex == -1) {
                this.pushByte(hitboxOffsets, 42);
                this.unloadSounds();
                this.loadSound(areaMusicIndex[14], 1, 1);
                this.weaponIndex = 0;
            }
        }
    }

    /**
     * Selects `data[idx]` as the scene and stores the three parameters in `tileMetadata[23]` to
     * `tileMetadata[25]`.
     */
    private void setSceneData(String[][][] data, int idx, int param1, int param2, int param3) {
        objectiveText = data[idx];
        tileMetadata[23] = param1;
        tileMetadata[24] = param2;
        tileMetadata[25] = param3;
    }
}
