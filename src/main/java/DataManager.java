import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each loader reads a resource under GameConfig.dataPath through the stream it opens first; a
 * missing file leaves the field unchanged. A failure ends the load silently, and
 * whatever was read before it stays in the field.
 */
public final class DataManager {

	static StateCopy[] roles;
	static int[][] intGrid;
	static byte[][] encounters;
	static byte[][][] events;
	static LevelData[][] scenes;
	static ItemRecord[] nodes;
	static byte[][][] tiles;
	static String[] tokens;

	public static void loadTokens() {
		String tokenPath = GameConfig.dataPath + "/TK.dat";
        InputStream tokenIn = null;
        
        try{        	
        	tokenIn = (new String()).getClass().getResourceAsStream(tokenPath);
            
        	if (tokenIn != null){
                
        		DataInputStream input = new DataInputStream(tokenIn);
        		// Format: an int count, then that many UTF strings.
        		tokens = new String[input.readInt()];
        		for (int i = 0; i < tokens.length; i++){
        			tokens[i] = input.readUTF();
        		}
        		
                input.close();
            }

        }
        catch(Exception e){
        	(new StringBuffer()).append("DataManager.initAllTK():").append(e).toString();
        }
    }
    
	public static void loadTiles() {
		String filePath = GameConfig.dataPath + "/TI.dat";
        InputStream fileStream = null;
        
        try{
        	fileStream = (new String()).getClass().getResourceAsStream(filePath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		tiles = null;
                // Format: an int stage count; per stage a byte row count, then per row a byte
                // length and its bytes.
                tiles = new byte[input.readInt()][][];
                for (int stage = 0; stage < tiles.length; stage++) {
                    
                    // Counts are signed bytes, so each must be 0 to 127; a larger value reads as
                    // negative and the allocation fails.
                    tiles[stage] = new byte[input.readByte()][];
                    for (byte i = 0; i < tiles[stage].length; i++) {
                        
                        tiles[stage][i] = new byte[input.readByte()];
                        for (byte j = 0; j < tiles[stage][i].length; j++) {
                        	
                            tiles[stage][i][j] = input.readByte();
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
	 * - a byte id, kept in count (GameCanvas.eventId: 0 is the new game's opening, and
	 *   GameConfig.specialEvents lists ids + 1);
	 * - a byte step count; per step its conditions, then its actions, each a list of byte lists (a
	 *   byte list count, then per list a byte length and its bytes), kept in tiles[step] and
	 *   masks[step]. A condition starts with its type, as checkTriggerConditions reads it; an action
	 *   starts with its code, as runEventStep reads it. Step 0's conditions start the event, and
	 *   each later step waits until its own conditions pass;
	 * - a byte text count, then that many UTF strings, kept in names (the talk texts, with "/"
	 *   breaking a line).
	 * Counts and lengths are signed bytes, so each must be 0 to 127.
	 */
	public static void loadScenes() {
		String filePath = GameConfig.dataPath + "/ED.dat";
        try {
        	InputStream fileStream = (new String()).getClass().getResourceAsStream(filePath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		scenes = null;
                scenes = new LevelData[input.readInt()][];
                for (int map = 0; map < scenes.length; map++) {
                    
                    scenes[map] = new LevelData[input.readByte()];
                    for (byte i = 0; i < scenes[map].length; i++) {
                        
                        LevelData scene = new LevelData();
                        scene.count = input.readByte();
                        scene.tiles = new byte[input.readByte()][][];
                        scene.masks = new byte[scene.tiles.length][][];
                        for (byte step = 0; step < scene.tiles.length; step++) {
                            scene.tiles[step] = readLists(input);
                            scene.masks[step] = readLists(input);
                        }
                        scene.names = new String[input.readByte()];
                        for (byte j = 0; j < scene.names.length; j++) {
                            scene.names[j] = input.readUTF();
                        }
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

	private static byte[][] readLists(DataInputStream input) throws IOException {
		byte[][] lists = new byte[input.readByte()][];
		for (byte i = 0; i < lists.length; i++) {
			lists[i] = new byte[input.readByte()];
			input.readFully(lists[i]);
		}
		return lists;
	}
    
	public static void loadNodes() {
        String itemPath = GameConfig.dataPath + "/NI.dat";
        InputStream fileStream = null;
        
        try{
            fileStream = (new String()).getClass().getResourceAsStream(itemPath);
            
            if (fileStream != null){
                DataInputStream input = new DataInputStream(fileStream);
                nodes = null;
                nodes = new ItemRecord[input.readInt()];
                for (int i = 0; i < nodes.length; i++) {
                	
	                nodes[i] = new ItemRecord();
	                // Type ids are 1-based: record 0 gets type 1, which the score table below
	                // relies on.
	                nodes[i].type = i + 1;
	                nodes[i].label = input.readUTF();
	                nodes[i].count = input.readInt();

	                // Fields must appear in this order: label, count, three strings, flags. "-"
	                // stands for no value and is parsed as null.
	                String list = input.readUTF();
	                if (list.equals("-")) {
	                    nodes[i].data = GameConfig.parseBytes(null);
	                } 
	                else {
	                    nodes[i].data = GameConfig.parseBytes(list);
	                }
	                
	                list = input.readUTF();
	                if (list.equals("-")) {
	                    nodes[i].values = GameConfig.parseInts(null);
	                } 
	                else {
	                    nodes[i].values = GameConfig.parseInts(list);
	                }
	                
	                list = input.readUTF();
	                if (list.equals("-")) {
	                	nodes[i].extra = GameConfig.parseBytes(null);
	                } 
	                else {
	                    nodes[i].extra = GameConfig.parseBytes(list);
	                }
	                
	                nodes[i].flags = input.readByte();
	                // score and width depend on the range the type id falls into
	                if (nodes[i].type >= 1 && nodes[i].type <= 6
	                || nodes[i].type >= 20 && nodes[i].type <= 24 
	                || nodes[i].type == 8) {
	                	nodes[i].score = 2;
	                    nodes[i].width = 0;
	                }
	                else if (nodes[i].type >= 25 && nodes[i].type <= 33){
	                	nodes[i].score = 3;
	                    nodes[i].width = 0;
	                }
	                else if (nodes[i].type >= 34 && nodes[i].type <= 37){
	                	nodes[i].score = 4;
	                    nodes[i].width = 0;
	                }
	                else if (nodes[i].type >= 15 && nodes[i].type <= 19){
	                	nodes[i].score = 5;
	                    nodes[i].width = 0;
	                }
	                else if (nodes[i].type == 7 || nodes[i].type == 9 
	                		|| nodes[i].type == 43) {
	                	nodes[i].score = 6;
	                    nodes[i].width = 2;
	                }
	                else if (nodes[i].type >= 10 && nodes[i].type <= 12){
	                	nodes[i].score = 1;
	                    nodes[i].width = 2;
	                }
	                else {
	                	// Groups are tested in order; types 13, 14 and 38 to 42, for example, fall
	                	// through to here.
	                	nodes[i].score = 0;
	                    nodes[i].width = 2;
	                }
                }
                input.close();
            }
        }
        catch (Exception error){
        	(new StringBuffer()).append("DataManager.initAllNI():").append(error).toString();
        	try { fileStream.close(); } catch (Exception closing) {}
        }
    }
	
	public static void loadEvents() {
		String eventPath = GameConfig.dataPath + "/EV.dat";
        InputStream fileStream = null;
        
        try {
        	fileStream = (new String()).getClass().getResourceAsStream(eventPath);
            
        	if (fileStream != null){
                
        		DataInputStream input = new DataInputStream(fileStream);
        		events = null;
                // Column 0 holds a one-byte header; the column count comes from GameConfig and
                // must match the file.
                events = new byte[input.readInt()][GameConfig.eventColumns][];
                for (int i = 0; i < events.length; i++) {
                    
                	events[i][0] = new byte[1];
                	events[i][0][0] = input.readByte();
                    // A header of 0 or less means nothing else was written for this event, and its
                    // other columns stay null.
                    if (events[i][0][0] > 0) {
                        for (int j = 1; j < GameConfig.eventColumns; j++) {
                            
                            String list = input.readUTF();
                            int[] values = GameConfig.parseInts(list);
                            events[i][j] = new byte[values.length];
                            // k is a byte, so a column holds at most 127 values.
                            for (byte k = 0; k < values.length; k++) {
                                // Even columns are stored minus 128 so 0 to 255 fits a signed
                                // byte: 0 becomes -128 and 200 becomes 72. Odd columns are cast
                                // directly, so 200 becomes -56.
                                if (j % 2 == 0) {
                                    events[i][j][k] = (byte)(values[k] - 128);
                                } 
                                else {
                                    events[i][j][k] = (byte)values[k];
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

	public static void loadEncounters() {
        String encounterPath = GameConfig.dataPath + "/EN.dat";
        InputStream fileStream = null;
        
        
        try {
            fileStream = (new String()).getClass().getResourceAsStream(encounterPath);
            
            if (fileStream != null){
            	
            	DataInputStream input = new DataInputStream(fileStream);
                encounters = null;
                // Each encounter is exactly encounterColumns bytes, with no per-record length.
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
                    // A failing record is printed and skipped; the next record reads on from
                    // wherever the stream stopped, and the failed one keeps the fields read so
                    // far.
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
	
	                    // "-" means no keys; the next two strings are read only to keep the stream
	                    // aligned, and keys, data and extra are not assigned.
	                    String keyList = input.readUTF();
	                    if (keyList.equals("-")) {
	                    	
	                    	input.readUTF();
	                    	input.readUTF();
	                    } 
	                    else {
	                        String dataList = input.readUTF();
	                        String extraList = input.readUTF();
	                        roles[i].skillIds = GameConfig.parseBytes(keyList);
	                        roles[i].skillChances = GameConfig.parseBytes(dataList);
	                        roles[i].skillArgs = GameConfig.parseBytes(extraList);
	                    }
	                    
	                    // flag is read for every record, after the three strings.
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
