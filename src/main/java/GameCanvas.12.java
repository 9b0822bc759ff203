/*
 * Runs a tile-map scene: the camera pans toward a target tile and shakes, sprites near the view
 * are culled and drawn, and a paged dialog box shows wrapped text. Script-style actions add or
 * remove items, money, party members and scene sprites, and most end by calling startTalk, which
 * wraps the message into eventQueue, sets the page count in animFrame and resets the page index
 * animTick that drawDialog reads. Scene sprites live in the sprites Vector, identified by their
 * posX and speedX pair, and findFreeCell places new ones using collisionMap and the other sprites'
 * tile offsets. Images come from resources whose PNG signature and IEND chunk are rebuilt on load.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Shared by every loadPng2 call, which opens, reads and closes it within one call.
	 */
	private static DataInputStream dataInput = null;
	private static int stateMenu = 6, stateBattle = 7, stateShop = 5;

	private static int keyUp = 1, keyDown = 2;

	//! 按键处理
	private int keyState;

	//! 游戏循环线程
	private Thread gameThread;
	private long lastFrameTime;
	private long frameStartTime;

	private Random random = new Random();

	private static Font font = Font.getFont(Font.FACE_SYSTEM,
											Font.STYLE_PLAIN,
											Font.SIZE_SMALL);

	/**
	 * Used to centre the camera on a tile, to cull sprites and to clip dialog drawing.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static byte cellWidth3 = 18; //! 对话文字左边距及单字宽度
	private static byte cellHeight3 = 18; //! 对话文字每行高度

	private byte state; //! 当前状态
	private byte previousState; //! 之前状态

	public static Graphics graphics;

	private int battleResult;
	private int cameraLeft;
	private Image backBuffer;
	private Image iconImage;
	private int actionState = 0;
	private int targetIndex = -2;
	private int[] coords = new int[2];
	private int animStep = 0;
	private int[] allIds;
	private Sprite activeEffect;
	private int animRepeatCount;
	private int fieldSize = 2;
	/**
	 * Horizontal camera step; updateCamera multiplies it by moveSpeed each frame, and gridRows is
	 * the matching vertical step.
	 */
	public int stepX = 8;
	public int gridRows = 4;
	private int animSpeed = 2;
	private int[] heroImageIds;
	private int[] battleRoll;
	private GameState party;
	private Image headerImage;
	private Vector eventQueue;
	private int animFrame;
	private int animTick;
	/**
	 * spawnSprite creates a sprite only when flags[flagIndex] is 1, or when flagIndex is -1.
	 */
	private byte[] flags;
	private Vector sprites;
	private int itemCursor;
	private String talkText;
	private boolean talking;
	/**
	 * hitCount and missCount are the column and row of the tile updateCamera pans toward while
	 * moving is set.
	 */
	private int hitCount;
	private int missCount;
	private int moveSpeed;
	private boolean moving;
	/**
	 * Counted down once per updateCamera call while fadeOut is set; fadeOut clears when it reaches
	 * zero.
	 */
	private int flashFrames;
	private boolean fadeOut;
	/**
	 * Remaining shake frames; each frame moves the camera 2 pixels up or down depending on parity.
	 */
	private int bumpCount;
	private boolean bumping;
	private boolean inCutscene;
	private int actionCost;
	private Sprite[][] entryGrid;
	private int pendingItemId;
	private int pendingItemCount;
	private boolean actionPending;
	public static boolean debugMode;
	/**
	 * Row-major grid of attrWidth by attrHeight bytes; findFreeCell skips any cell whose signed
	 * byte shifted right by 6 equals -2.
	 */
	private byte[] collisionMap;
	private int attrWidth;
	private int attrHeight;
	private Sprite[] mobSprites;
	private Sprite[] drawObjects;
	private int cameraX;
	private int cameraY;

	//! 资源文件不含 PNG 文件头与 IEND 块，加载时补回
	private static byte[] pngHeader = new byte[]{
		(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
	};

	/**
	 * Standard PNG end chunk: a zero length, the IEND type and its CRC, appended by loadPng2 to
	 * every loaded image.
	 */
	private static byte[] iendChunk = new byte[]{
		0x00, 0x00, 0x00, 0x00,
		0x49, 0x45, 0x4E, 0x44,
		(byte) 0xAE, 0x42, 0x60, (byte) 0x82
	};


	/**
	 * Called once per frame to move the camera. Panning uses fixed steps, so the camera can step
	 * past the exact pixel target; it stops when the tile under the screen centre equals
	 * (hitCount, missCount), not when the pixels match.
	 */
	private void updateCamera()
	{

		if (moving)
		{
			// The destination is the target tile's pixel position minus half the screen, which
			// puts that tile at the screen centre.
			int destinationX = cellIndex(hitCount, missCount) - (screenWidth >> 1);
			int destinationY = rowCenterY(missCount) - (screenHeight >> 1);

			int tileX = pixelToTileX(cameraX + (screenWidth >> 1), cameraY + (screenHeight >> 1));
			int tileY = pixelToTileY(cameraX + (screenWidth >> 1), cameraY + (screenHeight >> 1));
			if (tileX == hitCount && tileY == missCount)
			{
				moving = false;
			}
			else
			{

				if (cameraX < destinationX)
				{
					cameraX += stepX * moveSpeed;
				}
				else if (cameraX > destinationX)
				{
					cameraX -= stepX * moveSpeed;
				}

				if (cameraY < destinationY)
				{
					cameraY += gridRows * moveSpeed;
				}
				else if (cameraY > destinationY)
				{
					cameraY -= gridRows * moveSpeed;
				}
				moving = true;
			}
		}
		if (bumping)
		{ //屏幕上下震动
			if (bumpCount > 0)
			{
				// Parity gives alternating offsets: with bumpCount 4 the camera moves +2, -2, +2,
				// -2 and ends where it started.
				cameraY += (bumpCount % 2 == 0 ? 2 : -2);
				bumpCount--;
			}
			else
			{
				bumping = false;
			}
		}
		if (fadeOut)
		{ //计时递减，到零时结束
			flashFrames--;
			if (flashFrames == 0)
			{
				fadeOut = false;
			}
		}
		// Clamping is skipped while panning or shaking, so neither movement is cut short by the
		// map edge.
		if (!moving && !bumping)
		{
			clampCamera();
		}
	}

	/**
	 * Collects every sprite whose box overlaps the screen into one list through insertByDepth,
	 * then draws the list in the order that method leaves it. Mob sprites take their half-extents
	 * from GameConfig.spriteSizes row posX - 72, columns 6 and 7; scene sprites use a fixed 16 by
	 * 32.
	 */
	private void updateSprites2()
	{
		Vector visible = new Vector();
		if (mobSprites != null)
		{
			for (byte index = 0; index < mobSprites.length; ++index)
			{
				if (mobSprites[index].targetX - cameraX + GameConfig.spriteSizes[mobSprites[index].posX - 72][6] > 0 && mobSprites[index].targetX - cameraX - GameConfig.spriteSizes[mobSprites[index].posX - 72][6] < screenWidth && mobSprites[index].targetY - cameraY + GameConfig.spriteSizes[mobSprites[index].posX - 72][7] > 0 && mobSprites[index].targetY - cameraY - GameConfig.spriteSizes[mobSprites[index].posX - 72][7] < screenHeight)
				{
					insertByDepth(mobSprites[index], visible);
				}
			}
		}
		if (sprites != null)
		{
			for (byte index = 0; index < sprites.size(); ++index)
			{
				Sprite sprite = (Sprite) sprites.elementAt(index);
				if (sprite.targetX - cameraX + 16 > 0 && sprite.targetX - cameraX - 16 < screenWidth && sprite.targetY - cameraY + 32 > 0 && sprite.targetY - cameraY - 32 < screenHeight)
				{
					insertByDepth(sprite, visible);
				}
			}
		}
		for (byte index = 0; index < visible.size(); ++index)
		{
			Sprite sprite = (Sprite) visible.elementAt(index);
			sprite.drawFrame(cameraX, cameraY);
		}
	}

	/**
	 * Draws the dialog box at GameConfig.baseY. It draws the optional header image aligned to the
	 * right edge, then the portrait frame, the speaker name and the current page of eventQueue.
	 * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
	 */
	private void drawDialog(Graphics gfx, int speakerId)
	{
		gfx.setClip(0, 0, screenWidth, screenHeight);
		if (headerImage != null)
		{
			drawSprite(gfx, headerImage, screenWidth - headerImage.getWidth(), GameConfig.baseY - headerImage.getHeight(), 20, 20);
		}
		//! 绘制头像框
		entryGrid[GameConfig.selectedEntry][0].setTarget(0 + (GameConfig.entrySizes[GameConfig.selectedEntry][0] >> 1), GameConfig.baseY);
		entryGrid[GameConfig.selectedEntry][0].drawFrame(0, 0);

		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.setColor(16777215);
		// The speaker name depends on the id range. Ids below 46 index shortLabels from 41, ids of
		// 110 and above index longLabels from 110, and everything between uses one fixed name.
		if (speakerId < 46)
		{
			gfx.drawString(GameConfig.shortLabels[speakerId - 41], 46, GameConfig.baseY - GameConfig.entrySizes[GameConfig.selectedEntry][1] + 8, 17);
		}
		else if (speakerId >= 110)
		{
			gfx.drawString(GameConfig.longLabels[speakerId - 110], 46, GameConfig.baseY - GameConfig.entrySizes[GameConfig.selectedEntry][1] + 8, 17);
		}
		else
		{
			gfx.drawString("莱布尼尔", 46, GameConfig.baseY - GameConfig.entrySizes[GameConfig.selectedEntry][1] + 8, 17);
		}
		entryGrid[GameConfig.cursorEntry][0].setAnimation(1);
		entryGrid[GameConfig.cursorEntry][0].setAnimation(0);
		entryGrid[GameConfig.cursorEntry][0].drawFrame(-(screenWidth >> 1), -(GameConfig.baseY - (screenHeight >> 1) + GameConfig.entrySizes[GameConfig.cursorEntry][1]));

		gfx.setClip(0, 0, screenWidth, screenHeight);
		int firstLine;
		for (int line = firstLine = animTick * GameConfig.linesPerPage; line < firstLine + GameConfig.linesPerPage; line++)
		{
			if (line < eventQueue.size())
			{
				gfx.drawString(eventQueue.elementAt(line).toString(), 0 + cellWidth3, GameConfig.baseY + 10 + (line - firstLine) * cellHeight3, 20);
			}
		}
	}

	/**
	 * Stores the three roll values, copies the current party slots into heroImageIds, starts a
	 * wipe effect and switches to state 5, the value that stateShop holds.
	 */
	private void beginTransition(int roll0, int roll1, int roll2)
	{

		battleRoll[0] = roll0;
		battleRoll[1] = roll1;
		battleRoll[2] = roll2;

		for (byte slot = 0; slot < heroImageIds.length; ++slot)
		{
			heroImageIds[slot] = party.slots[slot];
		}

		actionPending = true;
		ScreenEffects.startWipe(3, false, 2, 0);
		setState((byte) 5);
	}

	/**
	 * Replaces the current dialog. The speaker is always defaultTalkId, which must be at least 110
	 * because it indexes talkIconFlags from 110.
	 */
	private void startTalk(String text)
	{

		itemCursor = GameConfig.defaultTalkId;
		talkText = text;
		talking = true;
		// Cleared first so the previous speaker's header image is never drawn with the new text.
		headerImage = null;
		if (GameConfig.talkIconFlags[itemCursor - 110] == 1)
		{

			headerImage = loadImage(GameConfig.talkIconPath + "/" + itemCursor);
		}
		new StringBuffer().append("action_sysTalk eventTalk=").append(talkText).toString();
		// The wrap width is the screen minus a margin on each side, 240 - 36 = 204, with a fixed
		// 18 pixels per character. That allows 11 characters per line, because 11 * 18 = 198 fits
		// and 12 * 18 = 216 does not.
		eventQueue = wrapText(font, talkText, screenWidth - (cellWidth3 << 1), "/", cellWidth3);
		new StringBuffer().append("action_sysTalk mapTalkContent.size=").append(eventQueue.size()).toString();
		// The page count rounds up. For example, 7 lines at 3 per page gives 7 / 3 + 1 = 3 pages.
		animFrame = eventQueue.size() % GameConfig.linesPerPage > 0 ? eventQueue.size() / GameConfig.linesPerPage + 1 : eventQueue.size() / GameConfig.linesPerPage;
		animTick = 0;
	}

	/**
	 * Here the item's width field serves as its equipped flag. Every held copy of itemId is marked
	 * equipped, and any other equipped item whose score matches the definition's score is
	 * unequipped, so only one kind per score stays equipped.
	 */
	private void equipItem(int itemId)
	{

		if (party != null)
		{

			for (byte slot = 0; slot < party.items.length; ++slot)
			{

				if (party.items[slot] != null && party.items[slot].type == itemId)
				{

					party.items[slot].width = 1;
					continue;

				}
				if (party.items[slot] != null && DataManager.nodes[itemId - 1].score == party.items[slot].score && party.items[slot].width == 1)
				{

					party.items[slot].width = 0;

				}
			}
			startTalk("装备了" + DataManager.nodes[itemId - 1].label);
		}
	}

	/**
	 * Items with score 1 are kept in party.tiles, and only the first match is removed whatever
	 * count says. Other items are removed from party.items, up to count copies. The message always
	 * reports the requested count.
	 */
	private void removeItem(int itemId, int count)
	{

		int remaining = count;
		if (party != null)
		{

			if (DataManager.nodes[itemId - 1].score == 1)
			{

				for (byte slot = 0; slot < party.tiles.length; ++slot)
				{

					if (party.tiles[slot] != null && party.tiles[slot].type == itemId)
					{

						party.tiles[slot] = null;
						startTalk("失去了" + count + "个" + DataManager.nodes[itemId - 1].label);
						return;

					}
				}

			}
			else
			{

				for (byte slot = 0; slot < party.items.length; ++slot)
				{

					if (party.items[slot] != null && remaining > 0 && party.items[slot].type == itemId)
					{

						party.items[slot] = null;
						--remaining;

					}
				}
				startTalk("失去了" + count + "个" + DataManager.nodes[itemId - 1].label);

			}
		}
	}

	/**
	 * An itemId of 0 or less means money. Items with score 1 go into the first empty tile slot,
	 * and no message appears if none is free. Other items fill empty item slots one copy at a
	 * time, and any copies left over are handed to beginTrade.
	 */
	private void addItem(int itemId, int count)
	{

		int remaining = count;
		if (itemId > 0)
		{

			if (party != null)
			{

				if (DataManager.nodes[itemId - 1].score == 1)
				{

					for (byte slot = 0; slot < party.tiles.length; ++slot)
					{

						if (party.tiles[slot] == null)
						{

							party.tiles[slot] = DataManager.nodes[itemId - 1].copy();
							startTalk("取得了" + count + "个" + DataManager.nodes[itemId - 1].label);
							return;

						}
					}


				}
				else
				{

					for (byte slot = 0; slot < party.items.length; ++slot)
					{

						if (party.items[slot] == null && remaining > 0)
						{

							party.items[slot] = DataManager.nodes[itemId - 1].copy();
							--remaining;

						}
					}

					if (itemId == 6)
					{

						party.counters[5] = 0;
					}
					if (remaining > 0)
					{

						// The leftover id and amount are kept, and the current state is saved,
						// before beginTrade takes over.
						pendingItemId = itemId;
						pendingItemCount = remaining;

						previousState = state;
						beginTrade();
					}
					startTalk("取得了" + count + "个" + DataManager.nodes[itemId - 1].label);


				}


			}

		}
		else
		{

			// Each unit is worth 100, capped at 999999. For example, a count of 5 adds 500.
			party.map.start = Math.min(party.map.start + count * 100, 999999);
			startTalk("取得了" + count * 100 + "银");
		}
	}

	/**
	 * Puts the member in the first slot holding -1. A positive id also sets its buffer entry to
	 * -1, while a negative id is made positive and leaves the buffer alone. When every slot is
	 * taken, the buffer entry is set to 1 instead and a different message is shown.
	 */
	private void recruitMember(int memberId)
	{

		boolean joined = false;

		for (byte slot = 0; slot < party.slots.length; ++slot)
		{

			if (party.slots[slot] != -1)
			{

				continue;
			}

			if (memberId > 0)
			{

				party.setSlot(slot, memberId, this);
				party.buffer[memberId - GameConfig.heroIdBase] = -1;

			}
			else
			{

				memberId = Math.abs(memberId);
				party.setSlot(slot, memberId, this);
			}

			startTalk(GameConfig.memberNames[memberId - GameConfig.heroIdBase] + "加入了队伍");
			joined = true;
			break;
		}

		if (joined == false)
		{

			party.buffer[memberId - GameConfig.heroIdBase] = 1;
			startTalk(GameConfig.memberNames[memberId - GameConfig.heroIdBase] + "回到了精灵泉");
		}
	}

	/**
	 * Only the first slot holding memberId is cleared to -1, and that member's buffer entry is set
	 * back to 1.
	 */
	private void dismissMember(int memberId)
	{


		for (byte slot = 0; slot < party.slots.length; ++slot)
		{

			if (party.slots[slot] == memberId)
			{

				party.buffer[memberId - GameConfig.heroIdBase] = 1;
				party.setSlot(slot, -1, this);
				startTalk(GameConfig.memberNames[memberId - GameConfig.heroIdBase] + "离开了队伍");
				return;
			}
		}
	}

	/**
	 * Finds the first scene sprite with this posX and speedX pair and changes its animation and
	 * alpha. A flip value of 1 turns it to face left, and any other value leaves its facing as it
	 * was.
	 */
	private void setSpriteFlags(int posX, int animation, int alpha, int flip, int speedX)
	{

		Sprite target = null;

		if (sprites != null)
		{

			for (byte index = 0; index < sprites.size(); ++index)
			{

				if (((Sprite) sprites.elementAt(index)).posX == posX && ((Sprite) sprites.elementAt(index)).speedX == speedX)
				{

					target = (Sprite) sprites.elementAt(index);
					break;
				}
			}
		}


		target.setAnimation(animation);
		target.alpha = alpha;
		if (flip == 1)
		{

			target.facingLeft = true;
		}

		inCutscene = true;
	}

	/**
	 * Creates or updates a scene sprite keyed by spriteId and speedX. A tileX of -1 copies the
	 * position from the player (id 126) or from a matching drawObjects entry, and otherwise uses
	 * the free cell nearest the first sprite with posX 126 or 0 and speedX 0. A tileX of -2 copies
	 * the position from party.sprites. Any other tileX places the sprite at (tileX, tileY) with
	 * the given animation.
	 */
	private void spawnSprite(int spriteId, int tileX, int tileY, int animation, int alpha, int flip, int flagIndex, int speedX)
	{

		if (flagIndex == -1 || flags[flagIndex] == 1)
		{

			boolean isNew = true;
			Sprite sprite = null;
			int nearX = 0;
			int nearY = 0;
			boolean found = false;

			if (sprites != null)
			{

				for (byte index = 0; index < sprites.size(); ++index)
				{

					if (((Sprite) sprites.elementAt(index)).posX == spriteId && ((Sprite) sprites.elementAt(index)).speedX == speedX)
					{

						sprite = (Sprite) sprites.elementAt(index);
						isNew = false;
						break;
					}
				}
			}

			if (isNew)
			{

				// The resource folder depends on the id range: 46 to 71 use spriteDirA, 72 to 109
				// use spriteDirB, and all other ids use spriteDirC. The image is loaded only if
				// loadResource left images[spriteId] empty.
				if (spriteId > 45 && spriteId < 72)
				{

					ScreenEffects.loadResource(GameConfig.spriteDirA + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.spriteDirA + "/" + spriteId);
					}

				}
				else if (spriteId >= 72 && spriteId < 110)
				{

					ScreenEffects.loadResource(GameConfig.spriteDirB + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.spriteDirB + "/" + spriteId);
					}

				}
				else
				{

					ScreenEffects.loadResource(GameConfig.spriteDirC + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.spriteDirC + "/" + spriteId);
					}
				}

				sprite = new Sprite(spriteId, spriteId);


			}

			sprite.speedY = 1;
			sprite.speedX = speedX;

			if (tileX == -1)
			{

				if (spriteId == 126)
				{

					sprite.offsetX = pixelToTileX(party.player.targetX, party.player.targetY);
					sprite.offsetY = pixelToTileY(party.player.targetX, party.player.targetY);

					// Shifting right then left by 1 clears the lowest bit of the copied animation
					// id, so 5 becomes 4.
					sprite.setAnimation(party.player.animId >> 1 << 1);


					sprite.setTarget(party.player.targetX, party.player.targetY);
					sprite.facingLeft = party.player.facingLeft;

				}
				else
				{

					if (drawObjects != null)
					{

						for (byte index = 0; index < drawObjects.length; ++index)
						{

							if (drawObjects[index].posX == spriteId && drawObjects[index].speedX == speedX)
							{

								sprite.offsetX = pixelToTileX(drawObjects[index].targetX, drawObjects[index].targetY);
								sprite.offsetY = pixelToTileY(drawObjects[index].targetX, drawObjects[index].targetY);
								found = true;
								sprite.setAnimation(drawObjects[index].animId >> 1 << 1);
								sprite.facingLeft = drawObjects[index].facingLeft;
								break;

							}
						}
					}

					if (!found)
					{

						for (byte index = 0; index < sprites.size(); ++index)
						{

							if ((((Sprite) sprites.elementAt(index)).posX == 126 || ((Sprite) sprites.elementAt(index)).posX == 0) && ((Sprite) sprites.elementAt(index)).speedX == 0)
							{

								nearX = ((Sprite) sprites.elementAt(index)).offsetX;
								nearY = ((Sprite) sprites.elementAt(index)).offsetY;
								break;
							}
						}

						int[] cell = findFreeCell(nearX, nearY);
						sprite.offsetX = cell[0];
						sprite.offsetY = cell[1];
						sprite.setAnimation(party.player.animId >> 1 << 1);
						sprite.facingLeft = party.player.facingLeft;
					}
					new StringBuffer().append(sprite.offsetX).append(" ").append(sprite.offsetY).toString();
					sprite.setTarget(cellIndex(sprite.offsetX, sprite.offsetY), rowCenterY(sprite.offsetY));
				}

			}
			else if (tileX == -2)
			{

				for (int index = 0; index < party.sprites.length; ++index)
				{

					if (party.sprites[index] != null && party.sprites[index].posX == spriteId)
					{

						sprite.offsetX = pixelToTileX(party.sprites[index].targetX, party.sprites[index].targetY);
						sprite.offsetY = pixelToTileY(party.sprites[index].targetX, party.sprites[index].targetY);
						sprite.setAnimation(party.sprites[index].animId >> 1 << 1);
						sprite.facingLeft = party.sprites[index].facingLeft;

						sprite.setTarget(party.sprites[index].targetX, party.sprites[index].targetY);
						break;
					}
				}

			}
			else
			{

				sprite.offsetX = tileX;
				sprite.offsetY = tileY;
				sprite.setAnimation(animation);
				sprite.setTarget(cellIndex(tileX, tileY), rowCenterY(tileY));

			}

			sprite.alpha = alpha;

			// Flip is applied only when the tile is given explicitly; the copy modes keep the
			// facing they copied.
			if (tileX > -1)
			{

				if (flip == 1)
				{

					sprite.facingLeft = true;
				}
				else
				{

					sprite.facingLeft = false;
				}
			}

			// A new sprite is appended only after it is fully placed, so the searches above never
			// see it half set up.
			if (isNew)
			{

				sprites.addElement(sprite);
			}

			inCutscene = true;
		}
	}

	/**
	 * Searches square rings around the centre, which is itself never tested. For each ring r it
	 * walks four edges of 2r cells each: the top edge left to right, the right edge downward, the
	 * bottom edge right to left and the left edge upward. For r = 1 that is (cx-1,cy-1),
	 * (cx,cy-1), (cx+1,cy-1), (cx+1,cy), (cx+1,cy+1), (cx,cy+1), (cx-1,cy+1), (cx-1,cy). A cell is
	 * taken if it lies inside the map, is not marked -2 and has no sprite on it. If none is found,
	 * {0, 0} is returned.
	 */
	private int[] findFreeCell(int centerX, int centerY)
	{

		int[] cell = new int[2];


		// The search stops once the ring's right edge reaches attrWidth, even if rows above or
		// below are still unsearched.
		for (int ring = 1; centerX + ring < attrWidth; ring++)
		{
			for (int step = 0; step < ring << 1; step++)
			{

				if (centerX - ring + step >= 0 && centerX - ring + step <= attrWidth - 1 && centerY - ring >= 0 && centerY - ring <= attrHeight - 1 && (collisionMap[(centerY - ring) * attrWidth + centerX - ring + step] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX - ring + step == sprite.offsetX && centerY - ring == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX - ring + step;
						cell[1] = centerY - ring;
						return cell;
					}
				}

				if (centerX + ring >= 0 && centerX + ring <= attrWidth - 1 && centerY - ring + step >= 0 && centerY - ring + step <= attrHeight - 1 && (collisionMap[(centerY - ring + step) * attrWidth + centerX + ring] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX + ring == sprite.offsetX && centerY - ring + step == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX + ring;
						cell[1] = centerY - ring + step;
						return cell;
					}
				}

				if (centerX + ring - step >= 0 && centerX + ring - step <= attrWidth - 1 && centerY + ring >= 0 && centerY + ring <= attrHeight - 1 && (collisionMap[(centerY + ring) * attrWidth + centerX + ring - step] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX + ring - step == sprite.offsetX && centerY + ring == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX + ring - step;
						cell[1] = centerY + ring;
						return cell;
					}
				}

				if (centerX - ring >= 0 && centerX - ring <= attrWidth - 1 && centerY + ring - step >= 0 && centerY + ring - step <= attrHeight - 1 && (collisionMap[(centerY + ring - step) * attrWidth + centerX - ring] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX - ring == sprite.offsetX && centerY + ring - step == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX - ring;
						cell[1] = centerY + ring - step;
						return cell;
					}
				}
			}
		}

		return cell;
	}

	/**
	 * Removes only the first sprite matching both posX and speedX.
	 */
	private void removeSprite(int posX, int speedX)
	{

		if (sprites != null)
		{

			for (byte index = 0; index < sprites.size(); ++index)
			{

				if (((Sprite) sprites.elementAt(index)).posX == posX && ((Sprite) sprites.elementAt(index)).speedX == speedX)
				{

					sprites.removeElementAt(index);
					return;
				}
			}
		}
	}

	private int randomInt(int bound)
	{

		// Shifting left then unsigned right by 1 clears the sign bit, so the remainder is never
		// negative. A bound of 0 or less returns 0.
		return bound > 0 ? (random.nextInt() << 1 >>> 1) % bound : 0;
	}

	/**
	 * Splits text into lines. A positive charWidth counts each character as that many pixels, and
	 * a negative one measures with textFont. A separator ends a line when the text before it fits;
	 * otherwise the cut is searched starting from the previous line's length. Any exception stops
	 * the split and returns the lines found so far.
	 */
	private static Vector wrapText(Font textFont, String text, int maxWidth, String separator, int charWidth)
	{
		Vector lines = new Vector();
		String rest = text;
		int lastCut = 1;
		int direction = 0;
		int cut = 0;
		int unitWidth = 0;

		if (charWidth > 0)
		{

			unitWidth = charWidth;
		}

		try
		{

			while (!rest.equals(""))
			{
				// Ignores a separator at cut when the text before it, which is substring(0, cut -
				// 1), is already at least maxWidth wide.
				if ((cut = rest.indexOf(separator)) > 0 && (charWidth < 0 && textFont.stringWidth(rest.substring(0, cut - 1)) >= maxWidth || charWidth > 0 && rest.substring(0, cut - 1).length() * unitWidth >= maxWidth))
				{

					cut = -1;
				}

				if (cut == -1)
				{

					if (lastCut > rest.length())
					{

						cut = rest.length();

					}
					else
					{

						cut = lastCut;
						// The search shrinks when the previous cut is too wide and grows
						// otherwise, one character at a time.
						if (charWidth > 0 ? rest.substring(0, cut).length() * unitWidth > maxWidth : textFont.stringWidth(rest.substring(0, cut)) > maxWidth)
						{

							direction = -1;
						}
						else
						{

							direction = 1;
						}


						if (cut < rest.length())
						{

							if (charWidth < 0)
							{

								while ((textFont.stringWidth(rest.substring(0, cut)) > maxWidth || textFont.stringWidth(rest.substring(0, cut + 1)) <= maxWidth) && (cut += direction) != rest.length())
								{


								}

							}
							else
							{

								// In fixed-width mode the cut stops on a character found in
								// breakChars. It also stops where the text no longer fits, unless
								// the character there is in keepChars, in which case it keeps
								// moving.
								while (GameConfig.breakChars.indexOf(rest.charAt(cut)) < 0 && (rest.substring(0, cut).length() * unitWidth <= maxWidth && rest.substring(0, cut + 1).length() * unitWidth <= maxWidth || GameConfig.keepChars.indexOf(rest.charAt(cut)) > 0) && (cut += direction) != rest.length())
								{


								}
							}
						}
					}
				}

				lastCut = cut;
				lines.addElement(rest.substring(0, cut));
				if (cut == rest.length())
				{

					rest = "";

				}
				else
				{

					rest = rest.substring(cut);
					// A separator at the start of the remaining text is dropped, so it never opens
					// the next line.
					if (rest.substring(0, 1).equals(separator))
					{

						rest = rest.substring(1);
					}
				}
			}
		}
		catch (Exception exception)
		{

			new StringBuffer().append("getSubsection:").append(exception).toString();
		}

		return lines;
	}

	/**
	 * Returns true when a is level with or below p, meaning ay >= py. Otherwise it returns false
	 * if any of the three points has |dx| * 5 < 10 * |dy|, which means |dx| < 2|dy|. For example,
	 * a = (10, 0) and p = (13, 5) give 15 < 50, so the result is false.
	 */
	private static boolean hasClearLine(int ax, int ay, int bx, int by, int cx, int cy, int px, int py)
	{

		if (ay - py >= 0)
		{

			return true;
		}
		else if (Math.abs(ax - px) * 5 < 10 * Math.abs(ay - py) || Math.abs(bx - px) * 5 < 10 * Math.abs(by - py) || Math.abs(cx - px) * 5 < 10 * Math.abs(cy - py))
		{

			return false;
		}
		else
		{

			return true;
		}
	}

	/**
	 * The resource starts with an int giving the full PNG length, followed by that length minus 20
	 * bytes of body. The buffer is rebuilt as an 8-byte signature, the body, then the 12-byte
	 * IEND. For a length of 1000, the body fills offsets 8 to 987 and IEND fills 988 to 999. Any
	 * failure returns null.
	 */
	private static Image loadPng2(String path)
	{
		Image image = null;

		try
		{

			dataInput = null;
			dataInput = new DataInputStream("a".getClass().getResourceAsStream(path));
			DataInputStream stream = dataInput;
			int length;
			byte[] data = new byte[length = dataInput.readInt()];
			System.arraycopy(pngHeader, 0, data, 0, 8);
			stream.read(data, 8, length - 20);
			System.arraycopy(iendChunk, 0, data, length - 12, 12);
			image = Image.createImage(data, 0, data.length);
			dataInput.close();
			dataInput = null;
		}
		catch (Exception exception)
		{

			new StringBuffer().append("Error! === LoadImage").append(exception).toString();
		}

		return image;
	}

}
