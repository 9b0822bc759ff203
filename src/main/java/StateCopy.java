public final class StateCopy {
    String name;
    int defense, maxHp, attack, agility, gold, expValue;
    byte mode, kind, immunity;
    byte flag;
    int level, damage;
    int[] statusTimers = new int[26];
    byte[] skillIds, skillChances, skillArgs;

    int defenseBonus, agilityBonus, exp, hp, battleMaxHp, baseAttack, currentAttack, baseDefense, currentDefense, currentAgility, actionGauge, attackBonus;

    public int getLevel() { return level; }

    // Shallow copy: byte arrays are shared; statusTimers, damage and the battle values are not copied.
    public StateCopy copy() {
        // The copy starts with a new all-zero statusTimers array, damage 0 and zero battle values.
        StateCopy copy = new StateCopy();
        copy.name = name;
        copy.mode = mode;
        copy.level = level;
        copy.kind = kind;
        copy.maxHp = maxHp; copy.defense = defense; copy.attack = attack; copy.agility = agility;
        copy.gold = gold; copy.expValue = expValue; copy.immunity = immunity;
        // Element writes through either object show in both.
        copy.skillIds = skillIds; copy.skillChances = skillChances; copy.skillArgs = skillArgs;
        copy.flag = flag;
        return copy;
    }
}
