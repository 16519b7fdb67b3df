/*
 * Loads artist images into a static in-memory LRU cache and onto ImageViews, trying in order the
 * cache, the local database record and its on-disk bitmap, a URL stored in that record, and
 * finally a Last.fm artist lookup. fetchArtistMeta shows cached or default art at once and queues
 * an ImageFetcher, which works through the local steps and hands any network lookup to an
 * ImageDownloader on the shared single-thread executor. Results reach the view through ImageSetter
 * objects posted to the Handler made at construction. downloadArtist runs the same lookup
 * synchronously without a view. Failures cache default art, and some also store a "NO IMAGE"
 * marker so later lookups stop early.
 */
package com.ixvivio.blackplayer.player.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.sql.ArtistImageSQLHandler;

import fm.last.api.Artist;
import fm.last.api.WSError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches Artist Image and Artist Bio */
public class ArtistMetadataFetcher {
	private static final String tag = "ArtistMetadataFetcher";

	/**
	 * Created only when the constructor's asynchronouz flag is true, on the constructing thread's
	 * looper; every ImageSetter post goes through it, so fetchers need an instance built with that
	 * flag.
	 */
	private Handler h;
	private Context c;
	/**
	 * When true, the fetchers stop after the memory and disk steps and never start a network
	 * request.
	 */
	private boolean onlyLocal;
	private BitmapDrawable defaultArt;
	/**
	 * Cleared by release(); background runs check it between steps and return without posting
	 * anything.
	 */
	private boolean shouldRun;
	private ArtistImageSQLHandler artistSQL;

	/** Internal Cache */
	public static LruCache<String, BitmapDrawable> cache;
	/**
	 * Shared by all instances, so ImageDownloader lookups run one at a time and the 200 ms pause
	 * at the end of each spaces successive requests.
	 */
	public static final ExecutorService threadPool = Executors
			.newSingleThreadExecutor();

	/**
	 * Read once at construction; a later change to the setting is not seen by this instance.
	 */
	private boolean enableMetadata;
	/**
	 * Stays 0 when the context is null, which falls into the "<= 160" branches of image selection.
	 */
	private int dpi;

	public ArtistMetadataFetcher(Context c, BitmapDrawable defaultArt,
			boolean onlyLocal, boolean asynchronouz) {
		this.onlyLocal = onlyLocal;
		// The cache is static, so the first instance sizes it and all later instances share it.
		if (ArtistMetadataFetcher.cache == null) {
			final ActivityManager am = (ActivityManager) c
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Example: a memory class of 64 gives 67,108,864 bytes, so the cache budget is
			// 6,710,886 bytes.
			final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
			final int cacheSize = memClassBytes / 10;
			cache = new LruCache<String, BitmapDrawable>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, BitmapDrawable img) {
					final Bitmap b = img.getBitmap();
					if (b != null) {
						if (Build.VERSION.SDK_INT >= 12) {
							return b.getByteCount();
						} else {
							return b.getRowBytes() * b.getHeight();
						}
					}
					return 1;
				}
			};
		}
		this.defaultArt = defaultArt;
		this.c = c;
		if (asynchronouz) {
			this.h = new Handler();
		}
		if (c != null)
			dpi = c.getResources().getDisplayMetrics().densityDpi;
		shouldRun = true;
		// Opened per instance and closed by release().
		artistSQL = new ArtistImageSQLHandler(c);
		enableMetadata = BlackPlayer.hasEnabledMetadata(c);
	}

	/**
	 * Returns the queued ImageFetcher so the caller can cancel it, or null on a cache hit, on null
	 * input, or when the cache lookup throws. The fetcher runs on MusicHelpers.extraWorkers, not
	 * on threadPool.
	 */
	public ImageFetcher fetchArtistMeta(String title, ImageView img,
			boolean highRes) {
		ImageFetcher imageRequest = null;
		if (title != null && img != null) {
			Drawable cached = null;
			try {
				// Any NullPointerException here is reported and the method returns before touching
				// the view.
				cached = cache.get(title);
			} catch (NullPointerException npe2) {
				Log.e(tag, "NullPointerException in fetchArtistMeta", npe2);
				BugSenseHandler.sendException(npe2);
				return null;
			}
			if (cached != null) {
				img.setImageDrawable(cached);
			} else {
				// The placeholder is shown right away, so the view does not keep its previous
				// image while the fetcher runs.
				img.setImageDrawable(defaultArt);
				imageRequest = new ImageFetcher(title, img, highRes);
				MusicHelpers.extraWorkers.execute(imageRequest);
			}
		} else {
			Log.e(tag, "Error in fetchArtistMeta, String title or "
					+ "ImageView img was invalid, returning NULL");
		}
		return imageRequest;
	}

	/**
	 * Blocks the calling thread and ignores onlyLocal and enableMetadata. Returns true only when a
	 * Last.fm lookup ran and its pause finished or was not needed; a null title, a marker, a disk
	 * or stored-URL hit, any error, or an interrupted sleep all give false.
	 */
	public boolean downloadArtist(String title) {
		if (title == null) {
			Log.e(tag, "Error in downloadArtist, String title was invalid,"
					+ " returning NULL");
			return false;
		}

		try {
			ArtistImage image = artistSQL.getArtistImage(title);
			if (image != null) {
				// Artist is marked as having no image
				if (image.getLocalURL() != null
						&& image.getLocalURL().equals("NO IMAGE")) {
					return false;
				}

				// Check if Bitmap exists on disk
				Bitmap bm = image.getBitmapFromLocalUrl(c);
				BitmapDrawable b = null;
				if (bm != null) {
					b = new BitmapDrawable(c.getResources(), bm);
				}
				// A disk hit is cached and ends the call without any network use.
				if (b != null && title != null) {
					cache.put(title, b);
					return false;
				}
				// Fallback to the URL kept in the record; on success the bitmap is written to disk
				// and the row updated, so the next lookup hits disk.
				String url = image.getURL();
				if (url != null) {
					try {
						bm = MusicHelpers.decodeAndClose(new URL(url).openConnection().getInputStream(), null);
						if (bm != null) {
							b = new BitmapDrawable(c.getResources(), bm);
						}
						if (b != null) {
							cache.put(title, b);
							if (!ArtistImage.saveBitmapToCache(b.getBitmap(),
									image, c)) {
								Log.e(tag,
										"Got bitmap, but failed to save it to disk! "
												+ "in getBitmapFromLocalUrl");
							} else {
								artistSQL.updateArtistImage(image);
								Log.i(tag,
										"Bitmap not found, but "
												+ "URL to bitmap found, new bitmap inserted to cache");
							}
							return false;
						}
					} catch (MalformedURLException e) {
						Log.e(tag, "Error while getBitmapFromLocalUrl", e);
					} catch (IOException e) {
						Log.e(tag, "Error while getBitmapFromLocalUrl", e);
					}

				}
			}

			Artist fmArtist = AndroidLastFmServerFactory.getSecureServer()
					.getArtistInfo(title, null, "en", null);
			Bitmap bitmap = null;
			BitmapDrawable bmp = null;
			// The timer starts after the lookup, so the 200 ms pause counts only the image
			// download and saving.
			long start = System.currentTimeMillis();
			if (fmArtist != null) {
				if (fmArtist.getImages().length > 0) {
					// With three or more sizes, densities up to 160 take index 2 and higher ones
					// take the last; two sizes take index 1, one takes index 0. Example: five
					// sizes at 320 dpi choose index 4.
					if (fmArtist.getImages().length >= 3) {
						URL url;
						if (dpi <= 160) {
							url = new URL(fmArtist.getImages()[2].getUrl());
						} else {
							url = new URL(fmArtist.getImages()[fmArtist
									.getImages().length - 1].getUrl());
						}

						bitmap = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
						if (bitmap != null)
							bmp = new BitmapDrawable(c.getResources(), bitmap);
					} else if (fmArtist.getImages().length >= 2) {
						bitmap = MusicHelpers.decodeAndClose(new URL(fmArtist
								.getImages()[1].getUrl()).openConnection().getInputStream(), null);
						if (bitmap != null)
							bmp = new BitmapDrawable(c.getResources(), bitmap);
					} else if (fmArtist.getImages().length == 1) {
						bitmap = MusicHelpers.decodeAndClose(new URL(fmArtist
								.getImages()[0].getUrl()).openConnection().getInputStream(), null);
						if (bitmap != null)
							bmp = new BitmapDrawable(c.getResources(), bitmap);
					}

					if (bmp != null) {
						cache.put(title, bmp);
						image = new ArtistImage();
						image.setTitle(title);
						// The stored URL is index 2 only for three or more sizes on ICS above 160
						// dpi, otherwise index 1 when there are two or more; with a single size no
						// URL is set.
						if (fmArtist.getImages().length >= 3
								&& BlackPlayer.isICS && dpi > 160) {
							image.setURL(fmArtist.getImages()[2].getUrl());
						} else if (fmArtist.getImages().length >= 2) {
							image.setURL(fmArtist.getImages()[1].getUrl());
						}

						image.setSummary(fmArtist.getBio().getContent());
						// With four or more sizes, medium and low density take index 2 while high
						// and any other density take the last; with one to three sizes the last is
						// used. Example: four sizes at DENSITY_HIGH give index 3.
						if (fmArtist.getImages().length >= 4) {
							switch (dpi) {
							case DisplayMetrics.DENSITY_MEDIUM:
								image.setHighResUrl(fmArtist.getImages()[2]
										.getUrl());
								break;

							case DisplayMetrics.DENSITY_LOW:
								image.setHighResUrl(fmArtist.getImages()[2]
										.getUrl());
								break;
							case DisplayMetrics.DENSITY_HIGH:
								Log.e(tag,
										"DENSITY HIGH URL: "
												+ fmArtist.getImages()[fmArtist
														.getImages().length - 1]
														.getUrl());
								image.setHighResUrl(fmArtist.getImages()[fmArtist
										.getImages().length - 1].getUrl());
								break;

							default:
								Log.e(tag,
										"DENSITY default URL: "
												+ fmArtist.getImages()[fmArtist
														.getImages().length - 1]
														.getUrl());
								image.setHighResUrl(fmArtist.getImages()[fmArtist
										.getImages().length - 1].getUrl());
								break;
							}
						} else if (fmArtist.getImages().length >= 1) {
							image.setHighResUrl(fmArtist.getImages()[fmArtist
									.getImages().length - 1].getUrl());
						}

						// The save result is not checked here; the row is added either way.
						ArtistImage.saveBitmapToCache(bmp.getBitmap(), image,
								c);
						artistSQL.addArtistImage(image);
					} else {
						// Default art is cached so later calls show it without another lookup,
						// until it is evicted or the process ends; no marker is stored, so a later
						// empty cache retries.
						cache.put(title, defaultArt);
					}
				} else {
					cache.put(title, defaultArt);
				}
			} else {
				cache.put(title, defaultArt);
			}

			// At most one request per 200 ms
			long elapsed = System.currentTimeMillis() - start;
			if (200 - elapsed <= 0) {
				return true;
			} else {
				try {
					Log.d(tag, "Sleeping for " + (200 - elapsed));
					Thread.sleep(200 - elapsed);
					return true;
				} catch (InterruptedException e) {
				}
			}
		} catch (MalformedURLException e0) {
			// A malformed image URL stores a permanent marker, so both this method and the
			// fetchers return early for the title from then on.
			ArtistImage image2 = new ArtistImage();
			image2.setTitle(title);
			image2.setLocalURL("NO IMAGE");
			artistSQL.addArtistImage(image2);
			cache.put(title, defaultArt);
		} catch (IOException e1) {
			// An IO failure caches default art but stores no marker, so the title can be tried
			// again once the cache entry is gone.
			cache.put(title, defaultArt);
			Log.e(tag, "Error in ArtistBioFram", e1);
		} catch (Exception ex) {
			// Any other exception is treated like a missing image and marked permanently.
			cache.put(title, defaultArt);
			Log.e(tag, "Error in ArtistBioFram", ex);
			ArtistImage image2 = new ArtistImage();
			image2.setTitle(title);
			image2.setLocalURL("NO IMAGE");
			artistSQL.addArtistImage(image2);
		} catch (WSError ex) {
			cache.put(title, defaultArt);
			Log.e(tag, "Error in ArtistBioFram", ex);
			ArtistImage image2 = new ArtistImage();
			image2.setTitle(title);
			image2.setLocalURL("NO IMAGE");
			artistSQL.addArtistImage(image2);
		}
		return false;
	}

	/** Releases allocated resources */
	public void release() {
		// Running tasks only notice shouldRun at their checks; the shared executor keeps running.
		artistSQL.close();
		shouldRun = false;
	}

	/** Download Artist Image */
	public class ImageDownloader implements Runnable {
		private ImageView targetView;
		private String title;
		private boolean highRes;
		/**
		 * Checked before each post and at two early points; setting it mid-download still lets the
		 * cache and disk be updated.
		 */
		private boolean isCanceled;

		public ImageDownloader(ImageView target, String title, boolean highRes) {
			targetView = target;
			this.title = title;
			this.highRes = highRes;
		}

		public void cancel() {
			isCanceled = true;
		}

		@Override
		public void run() {
			ArtistImage image;
			try {
				// Unlike downloadArtist, this timer includes the Last.fm lookup.
				long start = System.currentTimeMillis();
				if (title == null || targetView == null) {
					Log.e(tag, "Error in ImageDownloading, input was invalid.");
					return;
				}

				if (isCanceled)
					return;

				Artist fmArtist = AndroidLastFmServerFactory.getSecureServer()
						.getArtistInfo(title, null, "en", null);
				Bitmap bitmap = null;

				if (!shouldRun)
					return;
				if (isCanceled)
					return;

				if (fmArtist != null) {
					if (fmArtist.getImages().length > 0) {
						// Same size choice as downloadArtist: index 2 or the last for three or
						// more sizes by density, then index 1, then index 0.
						if (fmArtist.getImages().length >= 3) {
							URL url;
							if (dpi <= 160) {
								url = new URL(fmArtist.getImages()[2].getUrl());
							} else {
								url = new URL(
										fmArtist.getImages()[fmArtist
												.getImages().length - 1]
												.getUrl());
							}

							bitmap = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);

						} else if (fmArtist.getImages().length >= 2) {
							URL url = new URL(fmArtist.getImages()[1].getUrl());
							bitmap = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
						} else if (fmArtist.getImages().length == 1) {
							URL url = new URL(fmArtist.getImages()[0].getUrl());
							bitmap = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
						}

						if (!shouldRun)
							return;
						if (bitmap != null) {
							image = new ArtistImage();
							// For high resolution the full bitmap is cached and shown. Otherwise a
							// copy 57 dp high is saved as the small file, while the cached and
							// shown drawable wraps the full bitmap.
							if (highRes) {
								BitmapDrawable bmp = new BitmapDrawable(
										c.getResources(), bitmap);
								cache.put(title, bmp);
								if (!isCanceled) {
									h.post(new ImageSetter(targetView, bmp));
								}

							} else {
								int height = Utils.convertDpToPixel(57, c);
								// Width keeps the aspect ratio. Example: a 300x200 bitmap at a
								// height of 114 px gives 1.5 × 114 = 171 px.
								int width = (int) (((float) bitmap.getWidth() / bitmap
										.getHeight()) * height);
								// Truncation can reach 0 for very narrow images, e.g. 1x500 at
								// height 114 gives 0.228, so the width falls back to the height.
								if (width <= 0)
									width = height;
								Bitmap lowResBitmap = Bitmap.createScaledBitmap(
										bitmap, width, height, false);

								BitmapDrawable bmp = new BitmapDrawable(
										c.getResources(), bitmap);

								cache.put(title, bmp);
								if (!isCanceled) {
									h.post(new ImageSetter(targetView, bmp));
								}
								ArtistImage.saveBitmapToCacheLowRes(
										lowResBitmap, image, c);
							}
							image.setTitle(title);
							image.setSummary(fmArtist.getBio().getContent());
							// With three or more sizes, low density takes index 2 and every other
							// density the last; fewer sizes take the last.
							if (fmArtist.getImages().length >= 3) {
								switch (dpi) {
								case DisplayMetrics.DENSITY_LOW:
									image.setHighResUrl(fmArtist.getImages()[2]
											.getUrl());
									break;
								default:
									image.setHighResUrl(fmArtist
											.getImages()[fmArtist.getImages().length - 1]
											.getUrl());
									break;
								}
							} else if (fmArtist.getImages().length >= 1) {
								image.setHighResUrl(fmArtist.getImages()[fmArtist.getImages().length - 1]
										.getUrl());
							}

							// Saving the full bitmap and adding the row lets later fetchers find
							// it on disk.
							ArtistImage.saveBitmapToCache(bitmap, image, c);
							artistSQL.addArtistImage(image);
						} else {
							cache.put(title, defaultArt);
						}
					} else {
						cache.put(title, defaultArt);
					}
				} else {
					cache.put(title, defaultArt);
				}

				// At most one request per 200 ms
				long elapsed = System.currentTimeMillis() - start;
				if (200 - elapsed <= 0) {
					Log.d(tag, "Sleeping for 0 ms.");
				} else {
					try {
						Log.d(tag, "Sleeping for " + (200 - elapsed));
						Thread.sleep(200 - elapsed);
					} catch (InterruptedException e) {
					}
				}
			} catch (MalformedURLException e0) {
				// No Image Exists
				ArtistImage image2 = new ArtistImage();
				image2.setTitle(title);
				image2.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image2);
				cache.put(title, defaultArt);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			} catch (IOException e1) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", e1);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			} catch (Exception ex) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram for Artist: " + title, ex);
				image = new ArtistImage();
				image.setTitle(title);
				image.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			} catch (WSError ex) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", ex);
				ArtistImage image2 = new ArtistImage();
				image2.setTitle(title);
				image2.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image2);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			}
		}
	}

	/** Loads an Artist Image from cache, disk or network */
	public class ImageFetcher implements Runnable {
		private ImageView targetView;
		private String title;
		private boolean highRes;
		private boolean isCanceled;
		/**
		 * Kept so that cancel() also stops a download this fetcher started.
		 */
		private ImageDownloader imageDownloader;

		public ImageFetcher(String title, ImageView targetView, boolean highRes) {
			this.title = title;
			this.targetView = targetView;
			this.highRes = highRes;
		}

		public void cancel() {
			isCanceled = true;
			if (imageDownloader != null) {
				imageDownloader.cancel();
			}
		}

		@Override
		public void run() {
			// Low resolution requests take a separate path that prefers the small file on disk.
			if (!highRes) {
				runLowRes();
				return;
			}
			
			try {
				// On a cache hit nothing is posted, since fetchArtistMeta already showed cached
				// entries.
				Drawable cached = cache.get(title);
				if (!shouldRun)
					return;
				if (cached == null) {
					ArtistImage image = artistSQL.getArtistImage(title);
					if (image != null) {
						if (image.getLocalURL() != null
								&& image.getLocalURL().equals("NO IMAGE")) {
							if (!isCanceled)
								h.post(new ImageSetter(targetView, defaultArt));
							if (title != null && defaultArt != null) {
								cache.put(title, defaultArt);
							}
							return;
						} else {
							Bitmap bm = null;
							bm = image.getBitmapFromLocalUrl(c);
							BitmapDrawable b = null;
							if (bm != null) {
								b = new BitmapDrawable(c.getResources(), bm);
							}
							if (b != null && title != null) {
								cache.put(title, b);
								if (!isCanceled) {
									h.post(new ImageSetter(targetView, b));
								}
								return;
							} else {
								// The placeholder is posted before trying the stored URL; a later
								// success posts again over it.
								if (!isCanceled)
									h.post(new ImageSetter(targetView,
											defaultArt));
							}

							// Try to download Bitmap from URL
							if (!enableMetadata) {
								return;
							} else if (onlyLocal)
								return;

							String url = image.getURL();
							if (url != null) {
								URL openUrl;
								try {
									openUrl = new URL(url);
									bm = MusicHelpers.decodeAndClose(openUrl.openConnection().getInputStream(), null);

									if (bm != null) {
										b = new BitmapDrawable(
												c.getResources(), bm);
									}
									if (b != null) {
										cache.put(title, b);
										if (!isCanceled) {
											h.post(new ImageSetter(targetView, b));

										}

										if (!ArtistImage.saveBitmapToCache(
												b.getBitmap(), image, c)) {
											Log.e(tag,
													"Got bitmap, but failed to save it to disk! "
															+ "in getBitmapFromLocalUrl");
										} else {
											artistSQL.updateArtistImage(image);
											Log.i(tag,
													"Bitmap not found, but "
															+ "URL to bitmap found, new bitmap inserted to cache");
										}
										return;
									}
								} catch (MalformedURLException e) {
									Log.e(tag, "Error while getBitmapFromLocalUrl", e);
									if (!isCanceled)
										h.post(new ImageSetter(targetView,
												defaultArt));
								} catch (IOException e) {
									Log.e(tag, "Error while getBitmapFromLocalUrl", e);
									if (!isCanceled)
										h.post(new ImageSetter(targetView,
												defaultArt));
								}

							}
						}
					}
					// Reached when there is no row, or when the disk and URL steps did not return;
					// the placeholder may be posted a second time.
					if (!isCanceled)
						h.post(new ImageSetter(targetView, defaultArt));

					// Only download when network metadata is allowed
					if (onlyLocal || !enableMetadata) {
						return;
					} else if (!isCanceled) {
						Log.e(tag, "Downloading image for: " + title);
						imageDownloader = new ImageDownloader(targetView,
								title, highRes);
						threadPool.execute(imageDownloader);
					}
				}
			} catch (Exception e0) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", e0);
				ArtistImage image = new ArtistImage();
				image.setTitle(title);
				image.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			} catch (WSError ex) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", ex);
				ArtistImage image = new ArtistImage();
				image.setTitle(title);
				image.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			}
		}
		
		/**
		 * Checks the small-file marker before the full one. Tries the small bitmap, then the full
		 * bitmap scaled to 57 dp and saved as the small file, then the stored URL scaled the same
		 * way; the database row is updated after each new small file.
		 */
		private void runLowRes() {
			try {
				Drawable cached = cache.get(title);
				if (!shouldRun)
					return;
				if (cached == null) {
					ArtistImage image = artistSQL.getArtistImage(title);
					if (image != null) {
						if (image.getLocalUrlSmall() != null
								&& image.getLocalUrlSmall().equals("NO IMAGE")) {
							if (!isCanceled)
								h.post(new ImageSetter(targetView, defaultArt));
							if (title != null && defaultArt != null) {
								cache.put(title, defaultArt);
							}
							return;
						} else if (image.getLocalURL() != null
								&& image.getLocalURL().equals("NO IMAGE")) {
							if (!isCanceled)
								h.post(new ImageSetter(targetView, defaultArt));
							if (title != null && defaultArt != null) {
								cache.put(title, defaultArt);
							}
							return;
						} else {
							Bitmap bm = image.getSmallBitmapFromLocalUrl(c);
							if (bm == null) {
								bm = image.getBitmapFromLocalUrl(c);
								if (bm != null) {
									// This local int h hides the Handler field only inside this
									// block; the h.post calls below use the field.
									int h = Utils.convertDpToPixel(57, c);
									int w = (int) (((float) bm.getWidth() / bm
											.getHeight()) * h);
									if (w <= 0)
										w = h;
									bm = Bitmap.createScaledBitmap(bm, w, h,
											false);
									ArtistImage.saveBitmapToCacheLowRes(bm,
											image, c);
									artistSQL.updateArtistImage(image);
								}
							}
							
							BitmapDrawable b = null;
							if (bm != null) {
								b = new BitmapDrawable(c.getResources(), bm);
							}
							if (b != null && title != null) {
								cache.put(title, b);
								if (!isCanceled) {
									h.post(new ImageSetter(targetView, b));
								}
								return;
							} else {
								if (!isCanceled)
									h.post(new ImageSetter(targetView,
											defaultArt));
							}

							// Try to download Bitmap from URL
							if (!enableMetadata) {
								// Unlike the high resolution path, this one caches default art
								// when metadata is disabled.
								cache.put(title, defaultArt);
								return;
							} else if (onlyLocal)
								return;

							String url = image.getURL();
							if (url != null) {
								URL openUrl;
								try {
									openUrl = new URL(url);
									bm = MusicHelpers.decodeAndClose(openUrl.openConnection().getInputStream(), null);

									if (bm != null) {
										int h = Utils.convertDpToPixel(57, c);
										int w = (int) (((float) bm.getWidth() / bm
												.getHeight()) * h);
										if (w <= 0)
											w = h;
										bm = Bitmap.createScaledBitmap(bm, w, h,
												false);
										ArtistImage.saveBitmapToCacheLowRes(bm,
												image, c);
										artistSQL.updateArtistImage(image);
										b = new BitmapDrawable(
												c.getResources(), bm);
									}
									if (b != null) {
										cache.put(title, b);
										if (!isCanceled) {
											h.post(new ImageSetter(targetView, b));

										}
										return;
									}
								} catch (MalformedURLException e) {
									Log.d(tag, "Error while getBitmapFromLocalUrl", e);
									if (!isCanceled)
										h.post(new ImageSetter(targetView,
												defaultArt));
								} catch (IOException e) {
									Log.d(tag, "Error while getBitmapFromLocalUrl", e);
									if (!isCanceled)
										h.post(new ImageSetter(targetView,
												defaultArt));
								}

							}
						}
					}
					// Only download when network metadata is allowed
					if (!onlyLocal && enableMetadata && !isCanceled) {
						h.post(new ImageSetter(targetView, defaultArt));
						imageDownloader = new ImageDownloader(targetView,
								title, highRes);
						threadPool.execute(imageDownloader);
					}
				}
			} catch (Exception e0) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", e0);
				ArtistImage image = new ArtistImage();
				image.setTitle(title);
				image.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			} catch (WSError ex) {
				cache.put(title, defaultArt);
				Log.e(tag, "Error in ArtistBioFram", ex);
				ArtistImage image = new ArtistImage();
				image.setTitle(title);
				image.setLocalURL("NO IMAGE");
				artistSQL.addArtistImage(image);
				if (!isCanceled)
					h.post(new ImageSetter(targetView, defaultArt));
			}
		}
	}

	/** Sets the Image on the Handler Thread */
	public class ImageSetter implements Runnable {
		/**
		 * Read on the Handler's thread; a null view or drawable is skipped.
		 */
		Drawable albumArt;
		ImageView target;

		public ImageSetter(ImageView target, Drawable albumArt) {
			this.target = target;
			this.albumArt = albumArt;
		}

		@Override
		public void run() {
			if (target != null && albumArt != null) {
				target.setImageDrawable(albumArt);
			}
		}
	}
}
