/*
 * Loads the game's fixed data tables from binary resources into static arrays that other code
 * reads directly. Each load method opens its own resource, reads a big-endian int record count
 * with DataInputStream and then parses that many records, nesting further byte-sized counts where
 * records vary in length. Text lists inside item, enemy-group and role records are turned into
 * arrays by GameConfig.parseBytes and GameConfig.parseInts, and readLists reads the nested byte
 * lists of scene steps. The loaders share no state with one another, so a caller only has to run a
 * loader before reading its field.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each loader reads a resource under GameConfig.dataPath through the stream it opens first; a
 * missing file leaves the field unchanged. A failure ends the load silently, and
 * whatever was read before it stays in the field.
 */
public final class DataManager {

	/**
	 * One StateCopy per record of roles.dat, in file order, filled by loadRoles.
	 */
	static StateCopy[] roles;
	static int[][] levelTable;
	/**
	 * One row per record of EN.dat, each exactly GameConfig.encounterColumns bytes wide.
	 */
	static byte[][] encounters;
	/**
	 * Per group there are GameConfig.eventColumns byte arrays. Column 0 holds one byte, and the
	 * other columns are filled only when that byte is positive.
	 */
	static byte[][][] enemyGroups;
	/**
	 * Indexed [map][event], with maps in file order from 0.
	 */
	static LevelData[][] scenes;
	/**
	 * Index i holds the item whose id is i + 1.
	 */
	static ItemRecord[] items;
	/**
	 * Indexed [stage][list][byte], in the order TI.dat stores them.
	 */
	static byte[][][] eventScripts;
	/**
	 * UTF strings from TK.dat, in file order.
	 */
	static String[] scriptTexts;

	/**
	 * Reads TK.dat: an int count, then that many strings, each stored by writeUTF as a two-byte
	 * length followed by modified UTF-8.
	 */
	public static void loadScriptTexts() {
		String tokenPath = GameConfig.dataPath + "/TK.dat";
        InputStream tokenIn = null;
        
        try{        	
        	// Class.getResourceAsStream returns null when the resource is absent, and the next
        	// check skips loading in that case.
        	tokenIn = (new String()).getClass().getResourceAsStream(tokenPath);
            
        	if (tokenIn != null){
                
        		DataInputStream input = new DataInputStream(tokenIn);
        		// A negative count throws NegativeArraySizeException, which the catch below
        		// absorbs.
        		scriptTexts = new String[input.readInt()];
        		for (int i = 0; i < scriptTexts.length; i++){
        			scriptTexts[i] = input.readUTF();
        		}
        		
                input.close();
            }

        }
        catch(Exception e){
        	(new StringBuffer()).append("DataManager.initAllTK():").append(e).toString();
        }
    }
    
	/**
	 * Reads TI.dat: an int stage count; for each stage a byte list count; for each list a byte
	 * length followed by that many bytes.
	 */
	public static void loadEventScripts() {
		String filePath = GameConfig.dataPath + "/TI.dat";
        InputStream fileStream = null;
        
        try{
        	fileStream = (new String()).getClass().getResourceAsStream(filePath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		// If the count read that follows fails, the field is left null rather than holding
        		// the earlier table.
        		eventScripts = null;
                eventScripts = new byte[input.readInt()][][];
                for (int stage = 0; stage < eventScripts.length; stage++) {
                    
                    // Counts are signed bytes, so a stored 128 or more reads as negative and ends
                    // the load with an exception.
                    eventScripts[stage] = new byte[input.readByte()][];
                    for (byte i = 0; i < eventScripts[stage].length; i++) {
                        
                        eventScripts[stage][i] = new byte[input.readByte()];
                        for (byte j = 0; j < eventScripts[stage][i].length; j++) {
                        	
                            eventScripts[stage][i][j] = input.readByte();
                        }
                    }
                }
                input.close();
            }
            
        }
        catch (Exception e){
        	(new StringBuffer()).append("DataManager.initAllTI():").append(e).toString();
        }
    }

	/**
	 * Reads the map events, ED.dat, into scenes[map - 1], one LevelData per event in file order.
	 * Format: an int map count; per map a byte event count; per event:
	 * - a byte id, kept in id (GameCanvas.eventId: 0 is the new game's opening, and
	 *   GameConfig.specialEvents lists ids + 1);
	 * - a byte step count; per step its conditions, then its actions, each a list of byte lists (a
	 *   byte list count, then per list a byte length and its bytes), kept in conditions[step] and
	 *   actions[step]. A condition starts with its type, as checkTriggerConditions reads it; an action
	 *   starts with its code, as runEventStep reads it. Step 0's conditions start the event, and
	 *   each later step waits until its own conditions pass;
	 * - a byte text count, then that many UTF strings, kept in talkTexts (the talk texts, with "/"
	 *   breaking a line).
	 * Counts and lengths are signed bytes, so each must be 0 to 127.
	 */
	public static void loadScenes() {
		String filePath = GameConfig.dataPath + "/ED.dat";
        try {
        	InputStream fileStream = (new String()).getClass().getResourceAsStream(filePath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		// As in the other loaders, a failure on the map count leaves scenes null.
        		scenes = null;
                scenes = new LevelData[input.readInt()][];
                for (int map = 0; map < scenes.length; map++) {
                    
                    scenes[map] = new LevelData[input.readByte()];
                    for (byte i = 0; i < scenes[map].length; i++) {
                        
                        LevelData scene = new LevelData();
                        scene.id = input.readByte();
                        scene.conditions = new byte[input.readByte()][][];
                        // Actions take the same step count as conditions, so the two are read
                        // interleaved, one conditions block and then one actions block per step.
                        scene.actions = new byte[scene.conditions.length][][];
                        for (byte step = 0; step < scene.conditions.length; step++) {
                            scene.conditions[step] = readLists(input);
                            scene.actions[step] = readLists(input);
                        }
                        scene.talkTexts = new String[input.readByte()];
                        for (byte j = 0; j < scene.talkTexts.length; j++) {
                            scene.talkTexts[j] = input.readUTF();
                        }
                        // The event is stored only after all its parts are read, so a failure
                        // partway through leaves this slot null.
                        scenes[map][i] = scene;
                    }
                }
                input.close();
            }
        }
        catch (Exception e){
        	(new StringBuffer()).append("DataManager.initAllED():").append(e).toString();
        }
    }

	/**
	 * Reads a byte count of lists, then for each list a byte length and its bytes. readFully
	 * throws EOFException if the stream ends early. For example, bytes 02 01 05 02 07 08 give
	 * {{5}, {7, 8}}.
	 */
	private static byte[][] readLists(DataInputStream input) throws IOException {
		byte[][] lists = new byte[input.readByte()][];
		for (byte i = 0; i < lists.length; i++) {
			lists[i] = new byte[input.readByte()];
			input.readFully(lists[i]);
		}
		return lists;
	}
    
	/**
	 * Reads NI.dat: an int count, then for each item its fields in the order given below. The file
	 * holds no id; the id comes from the record's position.
	 */
	public static void loadItems() {
        String itemPath = GameConfig.dataPath + "/NI.dat";
        InputStream fileStream = null;
        
        try{
            fileStream = (new String()).getClass().getResourceAsStream(itemPath);
            
            if (fileStream != null){
                DataInputStream input = new DataInputStream(fileStream);
                items = null;
                items = new ItemRecord[input.readInt()];
                for (int i = 0; i < items.length; i++) {
                	
	                items[i] = new ItemRecord();
	                // Item ids are 1-based: record 0 gets id 1, which the category table below
	                // relies on.
	                items[i].id = i + 1;
	                items[i].name = input.readUTF();
	                items[i].price = input.readInt();

	                // Fields must appear in this order: name, price, three strings, shopGroup. "-"
	                // stands for no value and is parsed as null.
	                String list = input.readUTF();
	                if (list.equals("-")) {
	                    // The null handed to the parser for "-" makes the result whatever
	                    // GameConfig returns for no list.
	                    items[i].effectTypes = GameConfig.parseBytes(null);
	                } 
	                else {
	                    items[i].effectTypes = GameConfig.parseBytes(list);
	                }
	                
	                list = input.readUTF();
	                if (list.equals("-")) {
	                    items[i].effectValues = GameConfig.parseInts(null);
	                } 
	                else {
	                    items[i].effectValues = GameConfig.parseInts(list);
	                }
	                
	                list = input.readUTF();
	                if (list.equals("-")) {
	                	items[i].extra = GameConfig.parseBytes(null);
	                } 
	                else {
	                    items[i].extra = GameConfig.parseBytes(list);
	                }
	                
	                items[i].shopGroup = input.readByte();
	                // category and equipState depend on the range the id falls into
	                if (items[i].id >= 1 && items[i].id <= 6
	                || items[i].id >= 20 && items[i].id <= 24 
	                || items[i].id == 8) {
	                	// The ranges below do not overlap, so the order of the checks does not
	                	// change the result. For example, id 8 gets category 2 with equipState 0,
	                	// id 9 gets category 6 with equipState 2, and ids 13, 14, 38 to 42 and 44
	                	// upward fall through to category 0 with equipState 2.
	                	items[i].category = 2;
	                    items[i].equipState = 0;
	                }
	                else if (items[i].id >= 25 && items[i].id <= 33){
	                	items[i].category = 3;
	                    items[i].equipState = 0;
	                }
	                else if (items[i].id >= 34 && items[i].id <= 37){
	                	items[i].category = 4;
	                    items[i].equipState = 0;
	                }
	                else if (items[i].id >= 15 && items[i].id <= 19){
	                	items[i].category = 5;
	                    items[i].equipState = 0;
	                }
	                else if (items[i].id == 7 || items[i].id == 9 
	                		|| items[i].id == 43) {
	                	items[i].category = 6;
	                    items[i].equipState = 2;
	                }
	                else if (items[i].id >= 10 && items[i].id <= 12){
	                	items[i].category = 1;
	                    items[i].equipState = 2;
	                }
	                else {
	                	items[i].category = 0;
	                    items[i].equipState = 2;
	                }
                }
                input.close();
            }
        }
        catch (Exception error){
        	(new StringBuffer()).append("DataManager.initAllNI():").append(error).toString();
        	// On failure the underlying stream is closed here, and any error from closing is
        	// ignored.
        	try { fileStream.close(); } catch (Exception closing) {}
        }
    }
	
	/**
	 * Reads EV.dat: an int group count; for each group a byte, and when that byte is positive,
	 * GameConfig.eventColumns - 1 UTF lists of ints.
	 */
	public static void loadEnemyGroups() {
		String eventPath = GameConfig.dataPath + "/EV.dat";
        InputStream fileStream = null;
        
        try {
        	fileStream = (new String()).getClass().getResourceAsStream(eventPath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		enemyGroups = null;
                // Every row gets eventColumns slots up front. Columns after 0 stay null for groups
                // whose first byte is 0 or negative, so readers must check column 0 first.
                enemyGroups = new byte[input.readInt()][GameConfig.eventColumns][];
                for (int i = 0; i < enemyGroups.length; i++) {
                    
                	enemyGroups[i][0] = new byte[1];
                	enemyGroups[i][0][0] = input.readByte();
                    if (enemyGroups[i][0][0] > 0) {
                        for (int j = 1; j < GameConfig.eventColumns; j++) {
                            
                            String list = input.readUTF();
                            int[] values = GameConfig.parseInts(list);
                            enemyGroups[i][j] = new byte[values.length];
                            for (byte k = 0; k < values.length; k++) {
                                // Even columns store value - 128 and odd columns store the value
                                // as is, and both are narrowed to their low 8 bits. For example,
                                // 200 gives 72 in an even column and -56 in an odd one.
                                if (j % 2 == 0) {
                                    enemyGroups[i][j][k] = (byte)(values[k] - 128);
                                } 
                                else {
                                    enemyGroups[i][j][k] = (byte)values[k];
                                }
                            }
                        }
                    }
                }
                input.close();
            }
        }
        catch (Exception error){
        	(new StringBuffer()).append("DataManager.initAllEV():").append(error).toString();
        }
    }

	/**
	 * Reads EN.dat: an int row count, then the rows back to back with no length prefix. The data
	 * therefore has to match GameConfig.encounterColumns exactly, or every later row is
	 * misaligned.
	 */
	public static void loadEncounters() {
        String encounterPath = GameConfig.dataPath + "/EN.dat";
        InputStream fileStream = null;
        
        
        try {
            fileStream = (new String()).getClass().getResourceAsStream(encounterPath);
            
            if (fileStream != null){
            	
            	DataInputStream input = new DataInputStream(fileStream);
                encounters = null;
                encounters = new byte[input.readInt()][GameConfig.encounterColumns];
                for (int i = 0; i < encounters.length; i++) {
                    for (int j = 0; j < GameConfig.encounterColumns; j++) {
                    	
                        encounters[i][j] = input.readByte();
                    }
                }
                input.close();
            }
        }
        catch (Exception error) {
        	(new StringBuffer()).append("DataManager.initAllEN():").append(error).toString();
        }
    }

	/**
	 * Reads roles.dat: an int count, then for each role its fields in the order read below, with
	 * bytes and ints mixed as shown.
	 */
	public static void loadRoles() {
		String rolePath = GameConfig.dataPath + "/roles.dat";
        InputStream roleIn = null;
        
        try{
        	roleIn = (new String()).getClass().getResourceAsStream(rolePath);
            
        	if (roleIn != null){
            
        		DataInputStream input = new DataInputStream(roleIn);
        		roles = null;
                roles = new StateCopy[input.readInt()];
                for (int i = 0; i < roles.length; i++) {
                    roles[i] = null;
                    roles[i] = new StateCopy();
                    // A failure inside one record prints a stack trace and moves on. The remaining
                    // fields of that role keep their StateCopy defaults, and the next record is
                    // read from wherever the stream stopped.
                    try{	
	                    roles[i].name = input.readUTF();
	                    roles[i].mode = input.readByte();
	                    roles[i].level = input.readByte();
	                    roles[i].kind = input.readByte();
	                    roles[i].maxHp = input.readInt();
	                    roles[i].defense = input.readInt();
	                    roles[i].attack = input.readInt();
	                    roles[i].agility = input.readInt();
	                    roles[i].gold = input.readInt();
	                    roles[i].expValue = input.readInt();
	                    roles[i].immunity = input.readByte();
	
	                    // "-" means no skills; the next two strings are read only to keep the stream
	                    // aligned, and skillIds, skillChances and skillArgs are not assigned.
	                    String skillIdList = input.readUTF();
	                    if (skillIdList.equals("-")) {
	                    	
	                    	input.readUTF();
	                    	input.readUTF();
	                    } 
	                    else {
	                        String chanceList = input.readUTF();
	                        String argList = input.readUTF();
	                        roles[i].skillIds = GameConfig.parseBytes(skillIdList);
	                        roles[i].skillChances = GameConfig.parseBytes(chanceList);
	                        roles[i].skillArgs = GameConfig.parseBytes(argList);
	                    }
	                    
	                    // The flag byte is read last, after the skill strings, whether or not the
	                    // role has skills.
	                    roles[i].flag = input.readByte();
                    }
                    catch(Exception e){
                    	e.printStackTrace();
                    }
                }
                input.close();
            }
        }
        catch (Exception error){
        	(new StringBuffer()).append("DataManager.initAllRoles():").append(error).toString();
        }
    }
}
