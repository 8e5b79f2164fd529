import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class SpriteCache {
	private GraphicsContext owner = null;

	private static final String[] imageNames = { "setlist", "bg_intro", "bg_main", "logo_ho", "logo_av", "logo_att" };
	private static final String[] spriteNames = { "arrow_newsong", "char01_icon", "char02_icon", "drum_icon", "guitar_icon", "popup_action", "popup_wait", "popup_system", "text_messages",
			"text_option", "vs_battle_popup", "venue_icon_0", "venue_icon_1", "venue_icon_2", "gh4_logo", "arrow", "bg_intro_left", "bg_intro_right", "char1_bg", "char2_bg", "scrollup", "scrolldn", "choose",
			"choose_left", "choose_right", "guitar1_bg", "guitar2_bg", "guitar3_bg", "guitar4_bg", "fire", "UI_speaker_l", "UI_speaker_r", "picks", "venue_icon_3" };

	/**
	 * Purge mode per group: 2 releases the group on dispose, 1 keeps it.
	 */
	private int[] purgeMode = null;

	private int[] loadMode = null;

	private SpriteSheet[] frames = null;

	private Image[] bgImages = null;

	private Image[] spriteImages = null;

	private Gauge[] sprites = null;

	/**
	 * One bit per entry of each group; a set bit marks an entry whose loading failed.
	 */
	private long[] failedBits;

	private static boolean disposed = false;

	SpriteCache(GraphicsContext owner) {
		this.owner = owner;
		initialize();
	}

	private void initialize() {
		this.bgImages = new Image[imageNames.length];
		this.spriteImages = new Image[spriteNames.length];
		this.frames = new SpriteSheet[1];
		this.sprites = new Gauge[19];
		this.failedBits = new long[7];

		this.purgeMode = new int[7];
		this.loadMode = new int[7];

		int gfxPurgeMode = GameUtils.getBooleanProperty("MAM-Purge-GFX-On-Request", true) ? 2 : 1;

		for (int n = 0; n < 7; n++) {
			loadMode[n] = 2;
			purgeMode[n] = gfxPurgeMode;
		}

		purgeMode[5] = GameUtils.getBooleanProperty("MAM-Purge-SFX-On-Request", true) ? 2 : 1;
	}

	private boolean hasNotFailed(int group, int id) {
		return (this.failedBits[group] & (1L << id)) == 0;
	}

	private void markFailed(int group, int id) {
		this.failedBits[group] |= (1L << id);
	}

	private Image loadImage(int groupId, int index, String[] fileNames, Image[] images) {
		if (disposed) {
			return null;
		}

		Image result = images[index];
		if (null != result) {
			return result;
		}

		synchronized (fileNames[index]) {
			result = images[index];
			if (null != result) {
				return result;
			}
			if (disposed) {
				return null;
			}
			if (hasNotFailed(groupId, index)) {
				result = LayoutConfig.loadImage(fileNames[index]);

				if (disposed) {
					return null;
				}
				images[index] = result;

				if (images[index] == null) {
					markFailed(groupId, index);
				}
			}
		}
		return result;
	}

	/*******************************************************************************************************************************************************************************************************
	 * Get the background image at the given id, loading it on first use.
	 * 
	 * @param index
	 *            the image id.
	 * @return the image
	 */

	public final Image getBackgroundImage(int index) {
		return loadImage(0, index, imageNames, bgImages);
	}

	/*******************************************************************************************************************************************************************************************************
	 * Get the sprite image at the given id, loading it on first use.
	 * 
	 * @param index
	 *            the image id.
	 * @return the image
	 */

	public final Image getSpriteImage(int index) {
		return loadImage(1, index, spriteNames, spriteImages);
	}

	/*******************************************************************************************************************************************************************************************************
	 * Get an image from the given group (0: background images, 1: sprite images).
	 * 
	 * @param groupId
	 *            the group id.
	 * @param id
	 *            the image id.
	 * @return the image, or null
	 */

	public final Object getImage(final int groupId, final int id) {
		Object result = null;
		if (!disposed) {
			switch (groupId) {
			case 0:
				result = getBackgroundImage(id);
				break;
			case 1:
				result = getSpriteImage(id);
				break;
			default:
				break;
			}
		}

		return result;
	}

	/*******************************************************************************************************************************************************************************************************
	 * Create a sprite from a single sprite image.
	 * 
	 * @param spriteId
	 *            the sprite id to use.
	 * @param imageId
	 *            the image to use.
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 * @return the sprite
	 */

	private Gauge createSprite(final int spriteId, final int imageId, final int x, final int y) {
		if (disposed) {
			return null;
		}

		if (this.sprites[spriteId] == null) {
			if (this.spriteImages[imageId] == null) {
				this.spriteImages[imageId] = LayoutConfig.loadImage(spriteNames[imageId]);
			}
			if (this.spriteImages[imageId] != null) {
				this.sprites[spriteId] = new Gauge(this.spriteImages[imageId], x, y);
			}
		}
		return this.sprites[spriteId];
	}

	/*******************************************************************************************************************************************************************************************************
	 * Create a sprite from a sheet of frames.
	 * 
	 * @param id
	 *            the sprite id to use.
	 * @param name
	 *            the name of the image to use.
	 * @param cols
	 *            the number of columns.
	 * @param rows
	 *            the number of rows.
	 * @return the sprite
	 */

	private Gauge loadSprite(int id, String name, int cols, int rows) {
		SpriteSheet ss = null;

		if (this.sprites[id] == null) {
			ss = SpriteSheet.create(name, cols, rows);
			if (ss != null) {
				this.sprites[id] = new Gauge(ss, 0, 0, 0);
			}
		}
		return this.sprites[id];
	}

	/*******************************************************************************************************************************************************************************************************
	 * Get the sprite object at the given id, creating it on first use.
	 * 
	 * @param id
	 *            the sprite id.
	 * @return the sprite
	 */

	public final Gauge getSprite(int id) {
		if (!disposed) {
			if (this.sprites[id] == null) {
				if (hasNotFailed(4, id)) {
					Gauge sprite = null;
					switch (id) {
					case 0:
						sprite = createSprite(0, 14, this.owner.width / 2, getSpriteImage(14).getHeight() / 2);
						sprite.setOrigin(0, 0);
						break;
					case 1:
						sprite = createSprite(1, 15, 0, 0);
						break;
					case 2: {
						Image battleBackgroundImage = getSpriteImage(16);
						if (battleBackgroundImage != null) {
							sprite = createSprite(2, 16, battleBackgroundImage.getWidth() / 2, this.owner.height
									- battleBackgroundImage.getHeight() / 2);
						} else {
							sprite = null;
						}
					}
						break;
					case 3: {
						Image difficultyBackgroundImage = getSpriteImage(17);
						if (difficultyBackgroundImage != null) {
							sprite = createSprite(3, 17, this.owner.width - difficultyBackgroundImage.getWidth() / 2, this.owner.height
									- difficultyBackgroundImage.getHeight() / 2);
						} else {
							sprite = null;
						}
					}
						break;
					case 6: {
						Image img;
						if ((img = LayoutConfig.loadImage(spriteNames[20])) != null) {
							if (img.getWidth() > 7) {
								sprite = loadSprite(id, spriteNames[20], 3, 1);
								if (sprite != null) {
									sprite.alpha = 100;
								}
							} else {
								sprite = createSprite(6, 20, 0, 0);
							}
						}
					}
						break;
					case 7: {
						// the width check uses the first image of the pair
						Image img;
						if ((img = LayoutConfig.loadImage(spriteNames[20])) != null) {
							if (img.getWidth() > 7) {
								sprite = loadSprite(id, spriteNames[21], 3, 1);
								if (sprite != null) {
									sprite.alpha = 100;
								}
							} else {
								sprite = createSprite(7, 21, 0, 0);
							}
						}
					}
						break;
					case 8: {
						Image messageBackgroundImage = getSpriteImage(22);
						if (messageBackgroundImage != null) {
							int y = messageBackgroundImage.getHeight() / 2;
							y = this.owner.height - y;
							sprite = createSprite(8, 22, this.owner.width / 2, y);
						}
					}
						break;
					case 9: {
						Gauge messageBackground = getSprite(8);
						if (messageBackground != null) {
							Image messageBackgroundImage = getSpriteImage(23);
							if (messageBackgroundImage != null) {
								int textY = messageBackground.y + 2;
								sprite = createSprite(9, 23, messageBackground.x - messageBackgroundImage.getWidth() + 4, textY);
							}
						}
					}
						break;
					case 10: {
						Gauge messageBackground = getSprite(8);
						if (messageBackground != null) {
							Image backgroundImage = getSpriteImage(24);
							if (backgroundImage != null) {
								int y = messageBackground.y + 2;
								sprite = createSprite(10, 24, messageBackground.x + backgroundImage.getWidth() - 4, y);
							}
						}
					}
						break;
					case 11:
					case 12:
					case 13:
					case 14:
						int[] charIcons = { 25, 26, 27, 28 };
						int charIcon = id - 11;
						Gauge fire = getSprite(15);

						Image characterBackgroundImage = getSpriteImage(charIcons[charIcon]);
						int charBgHeight = characterBackgroundImage.getHeight() / 2;
						charBgHeight = this.owner.height - charBgHeight;
						charBgHeight -= fire.sheet.getFrameHeight(0, 0);
						charBgHeight += fire.sheet.getFrameHeight(0, 0) / 2;
						sprite = createSprite(id, charIcons[charIcon], this.owner.width / 2, charBgHeight);
						break;
					case 15: {
						sprite = loadSprite(id, spriteNames[29], 1, 4);

						if (sprite != null) {
							int spriteHeight = sprite.sheet.getFrameHeight(0, 0) / 2;
							int y = this.owner.height - spriteHeight;
							sprite.x = this.owner.width / 2;
							sprite.y = y;
							sprite.alpha = 100;
						}
						break;
					}
					case 16: {
						sprite = loadSprite(id, spriteNames[30], 1, 4);

						if (sprite != null) {
							int y = LayoutConfig.getHalfHeightOffset();
							sprite.x = sprite.sheet.getWidth() / 2;
							sprite.y = y;
							sprite.alpha = 100;
						}
						break;
					}
					case 17: {
						sprite = loadSprite(id, spriteNames[31], 1, 4);

						if (sprite != null) {
							int y = LayoutConfig.getHalfHeightOffset();
							sprite.x = this.owner.width - sprite.sheet.getWidth() / 2;
							sprite.y = y;
							sprite.alpha = 100;
						}
						break;
					}

					case 18: {
						sprite = loadSprite(id, spriteNames[32], 1, 14);
						if (sprite != null) {
							sprite.alpha = -1;
						}
						break;
					}
					default:
						sprite = null;
						break;
					}
					this.sprites[id] = sprite;

					if (this.sprites[id] == null) {
						markFailed(4, id);
					}
				}
			}
			return this.sprites[id];
		}
		return null;
	}

	/*******************************************************************************************************************************************************************************************************
	 * Purge a group (for clearing memory). Groups: 0 background images, 1 sprite images, 2 frames, 4 sprites.
	 * 
	 * @param groupId
	 *            the group id.
	 */

	private void releaseImages(int groupId) {
		Object[] arr = null;

		switch (groupId) {
		case 0:
			arr = this.bgImages;
			break;
		case 1:
			arr = this.spriteImages;
			break;
		case 2:
			arr = this.frames;
			break;
		case 4:
			arr = this.sprites;
			break;
		default:
			break;
		}

		for (int i = 0; i < arr.length; i++) {
			if (5 == groupId) {
				Player player = (Player) arr[i];
				if (null != player) {
					try {
						player.close();
					} catch (Throwable throwable) {
					}
				}
			}
			arr[i] = null;
		}
	}

	/*******************************************************************************************************************************************************************************************************
	 * Mark the cache as disposed and release the groups that are set to be purged.
	 */

	public final void dispose(Object locker) {
		synchronized (locker) {
			disposed = true;
			if (this.purgeMode[0] == 2) {
				releaseImages(0);
			}

			if (this.purgeMode[1] == 2) {
				releaseImages(1);
			}

			if (this.purgeMode[2] == 2) {
				releaseImages(2);
			}
			if (this.purgeMode[4] == 2) {
				releaseImages(4);
			}
		}
		GameUtils.collectGarbage();
	}

	public static boolean isDisposed() {
		return disposed;
	}

	public static void reset() {
		disposed = false;
	}

}
