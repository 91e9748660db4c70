package app.game.sprite;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/** 图片处理集 */
public class TilesetAtlasManager {
	/**
	 * lock guards the flags and queues. The queue methods take it, and processQueues holds it
	 * while draining them with a GL context.
	 */
	public static final Object lock = new Object();

	public static boolean needsReload = false;
	public static boolean needsDelete = false;
	public static boolean needsUnload = false;
	public static TilesetAtlas[] atlases;
	public static TilesetAtlas[] deleteQueue;
	public static TilesetAtlas[] loadQueue;
	public static TilesetAtlas[] unloadQueue;

	/** track current GL texture name (numeric id) to help performance */
	public static int boundTextureId = -1;

	/** 将队列绑定到纹理 */
	public static void uploadPending(GL10 gl) {
		// Each uploaded atlas is recorded in atlases so invalidateAtlases and deleteQueued can
		// find it.
		for (int i = 0; i < loadQueue.length; i++) {
			if (loadQueue[i] != null) {
				uploadAtlas(gl, loadQueue[i]);
				addToQueue(atlases, loadQueue[i]);
				loadQueue[i] = null;
			}
		}
		needsReload = false;
		System.gc();
		GameEngine.getInstance().isBusy = false;
	}

	/**
	 * Processes the pending load, re-upload and delete queues.
	 */
	public static void processQueues(GL10 gl) {
		// Order: new loads, then re-uploads, then deletes, so an atlas queued for both load and
		// delete is gone after this pass.
		synchronized (lock) {
			if (needsReload) {
				uploadPending(gl);
			}
			if (needsUnload) {
				for (int i = 0; i < unloadQueue.length; i++) {
					if (unloadQueue[i] != null) {
						// invalidateAtlases marked these as not uploaded, so uploadAtlas
						// reallocates their storage and copies every tileset again.
						uploadAtlas(gl, unloadQueue[i]);
						unloadQueue[i] = null;
					}
				}
				needsUnload = false;
			}
			if (needsDelete) {
				deleteQueued(gl);
			}
		}
	}

	/** 删除队列中的纹理 */
	public static void deleteQueued(GL10 gl) {
		for (int i = 0; i < deleteQueue.length; i++) {
			if (deleteQueue[i] != null) {
				TilesetAtlas a = deleteQueue[i];
				for (int j = 0; j < atlases.length; j++) {
					if (atlases[j] == a) {
						atlases[j] = null;
					}
				}
				a = deleteQueue[i];
				// Only a generated name is deleted; textureId -1 lets a later bind generate a new
				// one. GL may hand the deleted name out again, so it no longer counts as bound.
				if (a.textureId >= 0) {
					int textureIds[] = new int[1];
					textureIds[0] = a.textureId;
					gl.glDeleteTextures(textureIds.length, textureIds, 0);
					if (boundTextureId == a.textureId)
						boundTextureId = -1;
					a.uploaded = false;
					a.textureId = -1;
				}
				deleteQueue[i] = null;
			}
		}
		needsDelete = false;
	}

	/**
	 * 添加图块集纹理到 GL Texture
	 * 
	 * @param gl OpenGL context
	 * @param a atlas that contains Tileset objects
	 */
	public static void uploadAtlas(GL10 gl, TilesetAtlas a) {
		a.bindTexture(gl);
		// Full-size blank storage is allocated once; the tilesets are then copied in at their
		// atlas positions.
		if (!a.uploaded) {
			try {
				Bitmap blank = Bitmap.createBitmap(a.width, a.height,
						Bitmap.Config.ARGB_8888);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, blank, 0);
				blank.recycle();
			} catch (Exception e) {
				// A failure clears needsReload and leaves the atlas not uploaded; an Error also
				// calls runUpdate.
				e.toString();
				e.printStackTrace();
				needsReload = false;
				return;
			} catch (Error err) {
				err.toString();
				err.printStackTrace();
				needsReload = false;
				GameEngine.getInstance().runUpdate();
				return;
			}
		}
		// These parameters apply to the texture bound just above.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				a.params.minFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				a.params.magFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				a.params.envMode);
		for (Tileset t : a.tilesets) {
			if (t != null) {
				// Type 3 is sent with glTexSubImage2D and no pixel data.
				if (t.source.type == 3) { // uploaded buffer
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, t.atlasX, t.atlasY,
							t.width, t.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
				} else {
					Bitmap bmp = t.loadBitmap();
					if (bmp == null || bmp.isRecycled())
						continue;
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, t.atlasX, t.atlasY,
							bmp);
				}
			}
		}
		a.uploaded = true;
	}

	/** Marks all atlases as not uploaded and queues them for upload again. */
	public static void invalidateAtlases() {
		synchronized (lock) {
			for (TilesetAtlas atlas : atlases) {
				if (atlas != null) {
					atlas.uploaded = false;
					queueUnload(atlas);
				}
			}
		}
	}

	public static void queueLoad(TilesetAtlas atlas) {
		synchronized (lock) {
			needsReload = true;
			addToQueue(loadQueue, atlas);
		}
	}

	public static void addToQueue(TilesetAtlas[] aQueue, TilesetAtlas atlas) {
		// The atlas goes into the first free slot unless it is already queued; a full queue drops
		// it with a warning.
		int maxItems = aQueue.length;
		int nullItem = -1;
		for (int i = 0; i < maxItems; i++) {
			if (aQueue[i] == atlas) {
				return; // already in queue!
			}
			if (nullItem < 0 && aQueue[i] == null) {
				nullItem = i;
			}
		}
		if (nullItem >= 0) {
			aQueue[nullItem] = atlas;
		} else {
			GameLog.logWarning("TilesetAtlas load queue is full max=10");
		}
	}

	public static void queueDelete(TilesetAtlas atlas) {
		synchronized (lock) {
			needsDelete = true;
			addToQueue(deleteQueue, atlas);
		}
	}

	public static void queueUnload(TilesetAtlas atlas) {
		synchronized (lock) {
			needsUnload = true;
			addToQueue(unloadQueue, atlas);
		}
	}
}
