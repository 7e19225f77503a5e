/*
 * Supplies combat arithmetic and bookkeeping on top of the shared tables in FrameData.
 * computeStats fills each actor's six counters, and calcDamage turns those counters into a hit
 * value with a random spread. applyEquipment clears and rebuilds player.itemCounts, which
 * computeStats reads for the player, so it should run before the player's stats are computed.
 * updateQuestProgress counts kills against the trigger records and, once every goal is met, resets
 * the battle state and pushes the next menu. A fixed-capacity actorSlots array, with actorCount as
 * its live length, is kept packed by the add, insert and remove helpers; logo, exit and MIDI
 * resources are loaded lazily and dropped by nulling them.
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.Npc;
import game.SpriteDrawer;
import game.Util;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Holds the cached logo images and the MIDI player, plus stat and damage calculations,
// quest progress, sound slots, the actor list handling and the logo and exit image loading.
public class Assets extends FrameData {
    /**
     * Read by toggleMusic: true starts the MIDI player, false closes it and drops it.
     */
    public static boolean musicEnabled = false;
    public Image logo51Image = null;
    public Image iconImage = null;
    public Image background = null;
    /**
     * Created once by createMidiPlayer and then started or closed by toggleMusic.
     */
    Player midiPlayer;

    /**
     * Attack comes from counters 0+1 and defense from counters 2+3, as written by computeStats. A
     * per-type selector picks defender counter 4 or 5 as the reduction. Power, factor and level
     * start at 100, 10 and 10, and each attacker kind overrides some of them.
     */
    private int calcDamage(Animation attacker, Animation defender, int slot) {
        int attackerStats = attacker.counters[0] + attacker.counters[1];
        int defenderStats = defender.counters[2] + defender.counters[3];
        int reduction = 0;
        long result = 0L;
        short power = 100;
        byte factor = 10;
        short level = 10;
        if (attacker == null) {
            return 0;
        }
        // Player kind: charStats column 8 picks the reduction. -1 means none, 0 uses counter 5 and
        // 1 uses counter 4, while any other value keeps 0. Power comes from weaponPower indexed by
        // status[12].
        if (attacker.bonus == 0) {
            switch (equipmentTable[attacker.delayTimer][8]) {
                case -1:
                    reduction = 0;
                    break;
                case 0:
                    reduction = defender.counters[5];
                    break;
                case 1:
                    reduction = defender.counters[4];
                    break;
                default:
                    break;
            }
            level = 10;
            power = experienceLevels[player.counters[12]];
            factor = 10;
        } else if (attacker.bonus >= 5 && attacker.bonus <= 9) {
            reduction = 0;
        } else if (attacker.bonus >= 13) {
            switch (tileAttributes[attacker.bonus][3]) {
                case -1:
                    reduction = 0;
                    break;
                case 0:
                    reduction = defender.counters[5];
                    break;
                case 1:
                    reduction = defender.counters[4];
                    break;
                default:
                    break;
            }
            // Kinds 13 to 37 use their own actorStats level. Kind 38 borrows its parent's level,
            // and with no parent it stays at 10.
            if (attacker.bonus >= 13 && attacker.bonus < 38) {
                level = tileAttributes[attacker.bonus][0];
            } else if (attacker.bonus == 38 && attacker.parent != null) {
                level = tileAttributes[attacker.parent.bonus][0];
            }
            power = 100;
            // The levelScale index is characterId minus 22, and any index past the table falls
            // back to factor 10.
            if (attacker.delayTimer - 22 < dirtyFlags.length) {
                factor = dirtyFlags[attacker.delayTimer - 22];
            } else {
                factor = 10;
            }
        }
        // base damage, then a random spread of up to ten percent either way
        long variance = (long) (attackerStats + 100) * (150 - reduction) * (power * factor * level) / (defenderStats * 10000 + 1000000);
        // With a spread value of 5, the result is 325 + 325*5/100 = 341, the fraction being
        // truncated.
        return (int) (variance + variance * randomRemainderSigned(10) / 100L);
    }

    /**
     * Writes counters 0 to 5 for one actor and always returns 0. For the player it also updates
     * player.stats[0] and [1] and player.limits.
     */
    private int computeStats(Animation actor) {
        int hp = 0;
        int hpBonus = 0;
        int atk = 0;
        int atkBonus = 0;
        int def = 0;
        int defBonus = 0;
        int spd = 0;
        int spdBonus = 0;
        if (actor.bonus == 0) {
            // Row 0 is skipped. A later row counts only when its column 0 is at or above
            // rangeSteps[i] and its hundreds digit is 2. The table row is that value minus
            // rangeSteps[i]; for example 205 with a step of 200 selects row 5.
            for (int i = 1; i < player.spawnTable.length; i++) {
                if (player.spawnTable[i][0] - GameConstants.rangeSteps[i] >= 0 && player.spawnTable[i][0] / 100 == 2) {
                    // Adds the cost row's column 0 plus spawnTable[i][2] times the second-to-last
                    // entry of the matching statTable row.
                    spdBonus += pathX[i][player.spawnTable[i][0] - GameConstants.rangeSteps[i]][0] + player.spawnTable[i][2]
                            * projectileSprites[i][player.spawnTable[i][0] - GameConstants.rangeSteps[i]][projectileSprites[i][player.spawnTable[i][0] - GameConstants.rangeSteps[i]].length - 2];
                    atkBonus += pathX[i][player.spawnTable[i][0] - GameConstants.rangeSteps[i]][1];
                    defBonus += pathX[i][player.spawnTable[i][0] - GameConstants.rangeSteps[i]][2];
                }
            }
            short baseHp = equipmentTable[player.delayTimer][6];
            // Example: base 100, itemCounts[1]=20, column 7 = 5 and spawnTable[0][2]=3 give 20+15
            // = 35. The +50 below then makes counter 1 equal 85.
            int maxHp = hp + (baseHp * player.itemCounts[1] / 100 + equipmentTable[player.delayTimer][7] * player.spawnTable[0][2]);
            int maxAtk = spd + spdBonus * player.itemCounts[2] / 100;
            // Reads itemCounts[1] and [2], so the result reflects whatever applyEquipment last
            // wrote there.
            actor.counters[0] = baseHp;
            actor.counters[1] = maxHp;
            actor.counters[2] = spdBonus;
            actor.counters[3] = maxAtk;
            actor.counters[4] = defBonus;
            actor.counters[5] = atkBonus;
            actor.counters[1] += 50;
        } else if (actor.bonus >= 5 && actor.bonus <= 9) {
            switch (actor.bonus) {
                case 5:
                    actor.counters[0] = 60 * def * def;
                    actor.counters[2] = 15 * def;
                    break;
                case 6:
                    actor.counters[0] = 100 * def * def;
                    actor.counters[2] = 10 * def;
                    break;
                case 7:
                    actor.counters[0] = 30 * def * def;
                    actor.counters[2] = 30 * def;
                    break;
                case 8:
                    actor.counters[0] = 40 * def * def;
                    actor.counters[2] = 20 * def;
                    break;
                case 9:
                    actor.counters[0] = 50 * def * def;
                    actor.counters[2] = 10 * def;
                    break;
                default:
                    break;
            }
            actor.counters[4] = tileAttributes[actor.bonus][2];
            actor.counters[5] = tileAttributes[actor.bonus][1];
        } else if (actor.bonus >= 13 && actor.bonus < 38) {
            int level = weaponStats[lastMapId][8];
            actor.counters[0] = 20 * level * level * level / 3;
            actor.counters[2] = 50 * level;
            actor.counters[4] = tileAttributes[actor.bonus][2];
            actor.counters[5] = tileAttributes[actor.bonus][1];
        } else if (actor.bonus >= 38) {
            actor.counters[0] = actor.parent.counters[0];
            actor.counters[2] = actor.parent.counters[2];
            actor.counters[4] = actor.parent.counters[4];
            actor.counters[5] = actor.parent.counters[5];
        }
        // Inventory is a flat list of triples (type, count, level), and only entries with a count
        // above zero add their upgrade value. Types 5 to 8 feed counter 1, 9 to 12 counter 3, 13
        // to 16 the limit, 17 to 20 counter 5, and 21 to 24 counter 4. The length must be a
        // multiple of 3.
        if (actor.bonus == 0) {
            int itemHp = 0;
            int itemCount = 0;
            for (int type = 5; type <= 8; type++) {
                for (int j = 0; j < objectiveTextUnused.length; j += 3) {
                    if (objectiveTextUnused[j] == type && objectiveTextUnused[j + 1] > 0) {
                        itemCount += getUpgradeCost(objectiveTextUnused[j], objectiveTextUnused[j + 2]);
                    }
                }
            }
            actor.counters[1] += itemCount;
            // Flag is 1 whenever counter 1 ends up positive.
            player.stats[0] = actor.counters[1] > 0 ? 1 : 0;
            int itemDef = 0;
            for (int type = 9; type <= 12; type++) {
                for (int j = 0; j < objectiveTextUnused.length; j += 3) {
                    if (objectiveTextUnused[j] == type && objectiveTextUnused[j + 1] > 0) {
                        itemDef += getUpgradeCost(objectiveTextUnused[j], objectiveTextUnused[j + 2]);
                    }
                }
            }
            actor.counters[3] += itemDef;
            player.stats[1] = actor.counters[3] > 0 ? 1 : 0;
            int itemAtk = 0;
            for (int type = 13; type <= 16; type++) {
                for (int j = 0; j < objectiveTextUnused.length; j += 3) {
                    if (objectiveTextUnused[j] == type && objectiveTextUnused[j + 1] > 0) {
                        itemAtk += getUpgradeCost(objectiveTextUnused[j], objectiveTextUnused[j + 2]);
                    }
                }
            }
            // When the current value equals the maximum, both are raised so the actor stays full:
            // 1000,1000 with a bonus of 30 become 1030,1030. Otherwise only the maximum moves, so
            // 800,1000 become 800,1030.
            if (player.maxVelocity[0] == player.maxVelocity[1]) {
                player.maxVelocity[0] = player.maxVelocity[1] = 1000 + itemAtk;
            } else {
                player.maxVelocity[1] = 1000 + itemAtk;
            }
            int itemSpd = 0;
            for (int type = 17; type <= 20; type++) {
                for (int j = 0; j < objectiveTextUnused.length; j += 3) {
                    if (objectiveTextUnused[j] == type && objectiveTextUnused[j + 1] > 0) {
                        itemSpd += getUpgradeCost(objectiveTextUnused[j], objectiveTextUnused[j + 2]);
                    }
                }
            }
            actor.counters[5] += itemSpd;
            int itemEvade = 0;
            for (int type = 21; type <= 24; type++) {
                for (int j = 0; j < objectiveTextUnused.length; j += 3) {
                    if (objectiveTextUnused[j] == type && objectiveTextUnused[j + 1] > 0) {
                        itemEvade += getUpgradeCost(objectiveTextUnused[j], objectiveTextUnused[j + 2]);
                    }
                }
            }
            actor.counters[4] += itemEvade;
        }
        // Caps each pair's sum at 9999 by trimming the second counter, never below 0. For example
        // 9000+1500 sets counter 1 to 999. Counters 4 and 5 are capped at 99.
        if (actor.bonus == 0) {
            if (actor.counters[0] + actor.counters[1] > 9999) {
                actor.counters[1] = 9999 - actor.counters[0];
                if (actor.counters[1] < 0) {
                    actor.counters[1] = 0;
                }
            }
            if (actor.counters[2] + actor.counters[3] > 9999) {
                actor.counters[3] = 9999 - actor.counters[2];
                if (actor.counters[3] < 0) {
                    actor.counters[3] = 0;
                }
            }
            if (actor.counters[5] > 99) {
                actor.counters[5] = 99;
            }
            if (actor.counters[4] > 99) {
                actor.counters[4] = 99;
            }
        }
        return 0;
    }

    /**
     * Walks the equipped character's charStats[...][5] slots, stored from spawnTable[0][3] on. The
     * hundreds digit picks category 0 to 4, and the curve index is the value minus
     * rangeSteps[category].
     */
    private void sumEquipStats() {
        int weaponAtk = 0;
        int armorDef = 0;
        int shieldDef = 0;
        int accessorySpd = 0;
        int accessoryAtk = 0;
        int accessoryEvade = 0;
        short equipped = player.spawnTable[0][0];
        if (equipped >= 0) {
            for (int i = 0; i < equipmentTable[equipped][5]; i++) {
                int category = player.spawnTable[0][i + 3] / 100;
                switch (category) {
                    case 0:
                        armorDef += GameConstants.valueCurves[category][player.spawnTable[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 1:
                        accessoryAtk += GameConstants.valueCurves[category][player.spawnTable[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 2:
                        shieldDef += GameConstants.valueCurves[category][player.spawnTable[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 3:
                        accessorySpd += GameConstants.valueCurves[category][player.spawnTable[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 4:
                        accessoryEvade += GameConstants.valueCurves[category][player.spawnTable[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    default:
                        break;
                }
            }
        }
        // Each sum is scaled by a percentage bonus from itemCounts 16 to 20. For example 40 with
        // itemCounts[16]=25 adds 40*125/100 = 50 to itemCounts[1].
        player.itemCounts[1] += armorDef * (100 + player.itemCounts[16]) / 100;
        player.itemCounts[6] += accessoryAtk * (100 + player.itemCounts[17]) / 100;
        player.itemCounts[15] += shieldDef * (100 + player.itemCounts[18]) / 100;
        player.itemCounts[10] += accessorySpd * (100 + player.itemCounts[19]) / 100;
        player.itemCounts[12] += accessoryEvade * (100 + player.itemCounts[20]) / 100;
    }

    /**
     * Every step below uses +=, so the reset must come first; without it, repeated calls would
     * pile bonuses on top of each other.
     */
    private void applyEquipment() {
        for (int i = 0; i < player.itemCounts.length; i++) {
            player.itemCounts[i] = 0;
        }
        if (player.spawnTable[0][0] >= 0) {
            // costTable[0][character] holds (itemCounts index, amount) pairs.
            for (int i = 0; i < pathX[0][player.spawnTable[0][0]].length; i += 2) {
                player.itemCounts[pathX[0][player.spawnTable[0][0]][i]] += pathX[0][player.spawnTable[0][0]][i + 1];
            }
        }
        sumEquipStats();
        int[] equipped = getUnlockedSlots();
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] >= 0) {
                // itemEffects rows are (itemCounts index, amount) pairs, like the cost rows.
                for (int j = 0; j < itemEffectTable[equipped[i]].length; j += 2) {
                    player.itemCounts[itemEffectTable[equipped[i]][j]] += itemEffectTable[equipped[i]][j + 1];
                }
                if (equipped[i] >= 0) {
                    // Shifting right by one maps ids 0 and 1 to icon 27, ids 2 and 3 to icon 28,
                    // and so on.
                    initActor(player.tileMap[27], 40, 0, 0, player.team, 0, 1, 27 + (equipped[i] >> 1), -1, 0, 0, -1, 1, 1);
                } else {
                    initActor(player.tileMap[27], 40, 0, 0, player.team, 0, 0, 0, -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Multiplier is the current unit's column 8 when bonusIndex is not negative, and 1 otherwise.
     * Types 13 to 37 divide 7 by level, so level must be non-zero for them. Types outside 5 to 37
     * yield 0.
     */
    private int calcSkillValue(int type, int level) {
        short base = tileAttributes[type][0];
        int multiplier = 1;
        if (lastMapId >= 0) {
            multiplier = weaponStats[lastMapId][8];
        }
        // The attack pair computeStats wrote sits in the Animation counters; GameState.counters
        // (the player's status values) hides them behind the GameState type.
        int totalStats = ((Animation) player).counters[0] + ((Animation) player).counters[1];
        int value = 0;
        if (type >= 13 && type <= 37) {
            // 7/level is integer division: level 1 gives 10, 2 gives 6, 3 gives 5 and 8 or more
            // gives 3. Example: base 2, multiplier 1, total 0 and level 1 give 2*1*3*2000*10/100 =
            // 1200.
            value = base * multiplier * (multiplier + 2) * (totalStats + 2000) * (3 + 7 / level) / 100;
        } else if (type >= 5 && type < 13) {
            // For example a multiplier of 2 gives 2*3*100 = 600.
            value = multiplier * (multiplier + 1) * 100;
        }
        return value;
    }

    private void applyDefenseBonus() {
        // Applies only while stats[4] is 1 and itemCounts[7] is at least itemCounts[8] and [11].
        // For example factor 2 with itemCounts[7]=20 sets status[15] to 250*2*80/100 = 400.
        if (player.stats[4] == 1 && player.itemCounts[7] >= player.itemCounts[8] && player.itemCounts[7] >= player.itemCounts[11]) {
            player.counters[15] = 250 * expGainTable[lastMapId] * (100 - player.itemCounts[7]) / 100;
        }
    }

    private void applyStatBonus(int stat) {
        // The two checks are independent, so one call can set both status[15] and status[16].
        if (player.stats[4] == 1 && player.itemCounts[stat] >= 0 && player.itemCounts[stat] >= player.itemCounts[7]) {
            player.counters[15] = 250 * expGainTable[lastMapId] * (100 - player.itemCounts[stat]) / 100;
        }
        if (player.stats[5] == 1 && player.itemCounts[stat] >= 0) {
            // For example a value of 25 gives 60*75/100 = 45.
            player.counters[16] = 60 * (100 - player.itemCounts[stat]) / 100;
        }
    }

    /**
     * Linear in level. A second-to-last entry of 15 at level 4 costs 60.
     */
    public int calcCost(int index, int level) {
        return 0 + level * projectileSprites[2][index][projectileSprites[2][index].length - 2];
    }

    /**
     * triggers holds records of triggerStride ints: kind at +0, target at +1 and progress at +3.
     * Every record, not just the matching ones, must reach its target. An empty trigger list
     * counts as done.
     */
    private boolean updateQuestProgress(int kind) {
        boolean done = true;
        for (int i = 0; i < equipmentSlots.length; i += maxWeaponLevel) {
            if (kind == equipmentSlots[i]) {
                equipmentSlots[i + 3]++;
                // Kinds 5 to 9 also use up one of their own triggerCounts slots, which sit at
                // triggerBase*6 + kind - 5, while that slot is positive.
                if (equipmentSlots[i] >= 5 && equipmentSlots[i] <= 9 && lineOffsets[mapLayer * 6 + equipmentSlots[i] - 5] > 0) {
                    lineOffsets[mapLayer * 6 + equipmentSlots[i] - 5]--;
                }
            } else if (lineOffsets != null && lineOffsets[mapLayer * 6 + 5] > 0) {
                // Each record that does not match decrements the shared slot at offset 5, so one
                // kill can take several from it.
                lineOffsets[mapLayer * 6 + 5]--;
            }
            done &= equipmentSlots[i + 3] >= equipmentSlots[i + 1];
        }
        isShopOpen = done;
        // On completion this pushes menu 18, marks the unit row done and resets the battle status.
        // player.stats is replaced with a fresh array, which also clears the stats[4] and [5]
        // switches the bonus methods read.
        if (done) {
            pushByte(hitboxOffsets, 18);
            lives = 1;
            weaponStats[lastMapId][0] = 1;
            // flags[75] is set only when flags[76] is on and the counted units fill the table.
            if (tileMetadata[76] >= 1) {
                if (sumFirstColumn(weaponStats) >= weaponStats.length) {
                    tileMetadata[75] = 1;
                } else {
                    tileMetadata[75] = 0;
                }
            } else {
                tileMetadata[75] = 0;
            }
            player.counters[10] = 0;
            player.counters[8] = 0;
            player.stats = new int[6];
            isSkillMenuOpen = false;
            tileMetadata[11] = 0;
            tileMetadata[47] = -1;
            // stageInfo[1] of 0 selects 1/2 for flags 41/43. Otherwise a party under 3 selects 1/3
            // and sets flags[89], and a larger party clears both.
            if (keyStates[1] == 0) {
                tileMetadata[41] = 1;
                tileMetadata[43] = 2;
            } else if (screenShake < 3) {
                tileMetadata[43] = 3;
                tileMetadata[41] = 1;
                tileMetadata[89] = 1;
            } else {
                tileMetadata[43] = 0;
                tileMetadata[41] = 0;
            }
            player.counters[18] = 0;
        }
        return done;
    }

    /**
     * Linear scan that returns the first actor of that kind, or null when the array is missing or
     * nothing matches.
     */
    private Npc findUnitByType(int kind) {
        if (menuItems == null) {
            return null;
        }
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null && menuItems[i].bonus == kind) {
                return menuItems[i];
            }
        }
        return null;
    }

    private void loadSound(int slot, int volume, int soundId) {
        // The new slot goes into soundQueue[0] before unloadSounds, because unloadSounds releases
        // whichever player soundQueue[0][0] names. That way the slot's old player is freed before
        // it is replaced. A volume of 0 only stops the slot.
        slotCounts[1] = slotCounts[0];
        slotCounts[0][0] = slot;
        slotCounts[0][1] = volume;
        slotCounts[0][2] = soundId;
        unloadSounds();
        if (volume != 0) {
            dialogSlots[slot] = itemDatabase.createPlayer(new StringBuffer().append("/data/snd/").append(musicTracks[slot]).toString(), 1);
            itemDatabase.playSound(dialogSlots[slot], 1, 1, volume, 1);
        }
    }

    /**
     * Releases only the player at the index in soundQueue[0][0]; the other slots are untouched.
     */
    public void unloadSounds() {
        for (int i = 0; i < dialogSlots.length; i++) {
            if (slotCounts[0][0] == i) {
                Util.releasePlayer(dialogSlots[i], 1);
                dialogSlots[i] = null;
            }
        }
    }

    /**
     * Shifts the later entries left one place and nulls the vacated tail. [A,B,C] with count 3,
     * removing index 0, becomes [B,C,null] with count 2. An index at or past the count is ignored.
     */
    private void removeActorAt(int index) {
        if (index < activeCount && activeCount > 0) {
            actors[index] = null;
            for (int i = index; i < activeCount && i < actors.length - 1; i++) {
                actors[i] = actors[i + 1];
                actors[i + 1] = null;
            }
            activeCount--;
        }
    }

    /**
     * Overwrites a slot within capacity without changing actorCount.
     */
    private void setActorAt(Animation actor, int index) {
        if (index < actors.length) {
            actors[index] = actor;
        }
    }

    /**
     * Matches by equals among live entries only and returns -1 when the actor is absent. The
     * argument must not be null.
     */
    private int indexOfActor(Animation actor) {
        for (int i = 0; i < activeCount; i++) {
            if (actor.equals(actors[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bounds are checked against capacity, not actorCount, so slots past the live length return
     * whatever they hold, often null.
     */
    private Object getActorAt(int index) {
        if (index >= 0 && index < actors.length) {
            return actors[index];
        }
        return null;
    }

    /**
     * Appends at the live end; when the array is full, nothing happens.
     */
    private void addActor(Animation actor) {
        if (activeCount < actors.length) {
            activeCount++;
            actors[activeCount - 1] = actor;
        }
    }

    /**
     * Shifts entries right from the end to open the slot: [A,B] with X inserted at 1 becomes
     * [A,X,B]. index must be between 0 and the old count. When full, a trace is printed and the
     * list is left unchanged.
     */
    private void insertActor(Animation actor, int index) {
        if (activeCount < actors.length) {
            activeCount++;
            for (int i = activeCount - 1; i > index; i--) {
                actors[i] = actors[i - 1];
            }
            actors[index] = actor;
        } else {
            new Throwable("Array is full!").printStackTrace();
        }
    }

    /**
     * Allocates only when there is no array or it is empty. Otherwise it prints a trace and keeps
     * the existing actors and count.
     */
    private void initActorArray(int size) {
        if (actors != null && actors.length >= 1) {
            new Throwable("You can't size the array enemy, it is not null!").printStackTrace();
        } else {
            actors = new Animation[size];
            activeCount = 0;
        }
    }

    /**
     * Loads only images that are still null, so repeated calls reuse what is already cached.
     */
    public void loadLogos() {
        if (backgroundImage == null) {
            backgroundImage = SpriteDrawer.loadImage("/logo/gameLogo.png");
        }
        if (frameImage == null) {
            frameImage = SpriteDrawer.loadImage("/logo/soundAsk.png");
        }
        if (background == null) {
            background = SpriteDrawer.loadImage("/logo/bg.png");
        }
        for (int i = 0; i < 6; i++) {
            if (frameImages[i] == null) {
                frameImages[i] = SpriteDrawer.loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
        }
        if (logo51Image == null) {
            logo51Image = SpriteDrawer.loadImage("/logo/logo51.png");
        }
        if (iconImage == null) {
            iconImage = SpriteDrawer.loadImage("/logo/logo52.png");
        }
    }

    /**
     * Drops every logo reference, the MIDI player and patterns, then asks the VM to collect the
     * freed memory.
     */
    public void releaseLogos() {
        backgroundImage = null;
        frameImage = null;
        background = null;
        frameImages = null;
        logo51Image = null;
        iconImage = null;
        midiPlayer = null;
        animationScript = (int[][]) null;
        System.gc();
    }

    public void createMidiPlayer() {
        try {
            if (midiPlayer == null) {
                // The player is realized here but not started; toggleMusic starts it. The volume
                // is set to 60 on the 0 to 100 VolumeControl scale. Any exception is swallowed.
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo/sound1.mid"), "itemDatabase/midi");
                midiPlayer.realize();
                VolumeControl control = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(60);
                }
            }
        } catch (Exception e) {}
    }

    public void toggleMusic() {
        try {
            if (musicEnabled) {
                if (midiPlayer != null) {
                    midiPlayer.start();
                }
            } else if (midiPlayer != null) {
                // Closing also drops the reference, so the player must be built again by
                // createMidiPlayer before music can resume.
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadExitImage() {
        if (background2 == null) {
            try {
                // A failed load leaves background2 null.
                background2 = Image.createImage("/logo/exit.png");
            } catch (IOException e) {}
        }
    }

    public void releaseExitImage() {
        if (background2 != null) {
            background2 = null;
        }
        System.gc();
    }

    public void handleSoftKey(int key) {
        int i = 0;
        // Only menu states 47 and 48 react. The two getBestLevel checks are independent, so both
        // branches can run on one call.
        switch (hitboxOffsets[0]) {
            case 47:
                // Leaves the exit screen by restoring the saved menu and key set from slot 1 after
                // applying item 7.
                if (getBestLevel(0, 0) >= 1) {
                    releaseExitImage();
                    applyRoll(7, bowSkillIds);
                    pushByte(hitboxOffsets, hitboxOffsets[1]);
                    pushByte(animFrameIndex, animFrameIndex[1]);
                    applyToSlots(0, 0, 0);
                }
                // Moves to state 48 with key set 4, saving the current state and keys in slot 1 so
                // they can be restored later.
                if (getBestLevel(1, 0) >= 1) {
                    unloadSounds();
                    hitboxOffsets[1] = hitboxOffsets[0];
                    hitboxOffsets[0] = 48;
                    animFrameIndex[1] = animFrameIndex[0];
                    animFrameIndex[0] = 4;
                    applyToSlots(1, 0, 0);
                }
                break;
            case 48:
                if (getBestLevel(0, 0) >= 1) {
                    // Opens the external page, stops sounds and sets GameCanvas.running.
                    host.openUrl("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                    unloadSounds();
                    GameCanvas.running = true;
                }
                if (getBestLevel(1, 0) >= 1) {
                    unloadSounds();
                    GameCanvas.running = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first branch matches state 48's page-opening branch. The second restores the saved menu
     * like state 47 but applies item 35 and keeps the exit image.
     */
    public void handleMenuAction(int action) {
        if (getBestLevel(0, 0) >= 1) {
            host.openUrl("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            unloadSounds();
            GameCanvas.running = true;
        }
        if (getBestLevel(1, 0) >= 1) {
            unloadSounds();
            applyRoll(35, bowSkillIds);
            pushByte(hitboxOffsets, hitboxOffsets[1]);
            pushByte(animFrameIndex, animFrameIndex[1]);
            applyToSlots(0, 0, 0);
        }
    }
}
