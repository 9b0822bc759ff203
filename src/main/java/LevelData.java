/**
 * Groups a level's id with its conditions, actions and talk texts.
 */
public final class LevelData {
   byte[][][] conditions;
   byte[][][] actions;
   String[] talkTexts;
   int id;
}
