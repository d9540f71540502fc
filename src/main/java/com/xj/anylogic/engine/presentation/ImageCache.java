package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.CadDrawing;
import com.xj.anylogic.engine.internal.presentation.CadReader;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Cache of rendered raster and CAD images.
 */
public class ImageCache {

	/**
	 * Key of a cached image: a scope, a name and a variant number.
	 */
	private final static class CacheKey {
		private final String name;
		private final String scope;
		private final int variant;
		
		public CacheKey( String scope, String name ) {
			this (scope, name, 0);
		}
		
		public CacheKey( String scope, String name, int variant ) {
			this.name = name;
			this.scope = scope;
			this.variant = variant;
		}

		@Override
		public final int hashCode() {
			// Combines the same three fields that equals compares, with a null string counting as
			// 0.
			int result = 31 + (name == null ? 0 : name.hashCode());
			result = 31*result + variant;
			result = 31 * result + (scope == null ? 0 : scope.hashCode());			
			return result;
		}

		@Override
		public final boolean equals( Object obj ) {
			if( this == obj ) {
				return true;
			}

			if( obj == null ) {
				return false;
			}
			
			if( this.getClass() != obj.getClass() ) {
				return false;
			}
			
			CacheKey other = (CacheKey)obj;
			
			if( scope == null ) {
				if( other.scope != null ) {
					return false;
				}
			}
			else if( !scope.equals( other.scope ) ) {
				return false;
			}
			
			if( variant != other.variant ) {
				return false;
			}

			if( name == null ) {
				if( other.name != null ) {
					return false;
				}
			}
			else if( !name.equals( other.name ) ) {
				return false;
			}
			
			return true;
		}		
	
	}

	/**
	 * A cached image 
	 *
	 */
	private final class CachedImage {
		/** 
		 * The resource base and the file name the image is loaded from.
		 */
		private String resourceBase;
		private String fileName;
		
		/**
		 * Lowered after an OutOfMemoryError to the pixel count that failed. Later requests of that
		 * many pixels or more are skipped and keep the previous image. For example, a failed
		 * 4000x3000 render sets 12,000,000, so 3000x4000 is skipped too while 3000x3000 is tried.
		 */
		private long maxPixels = Long.MAX_VALUE;
		
		/** The cached image's current width */
		int width;
		
		/** The cached image's current height */
		int height;
		
		/** The URL of the source of this cached image. */
		URL url;
		
		/** The presently cached image's buffer */
		BufferedImage image;
		
		private ImageCache cache;
		
		/**
		 * Constructs a cached image entry and resolves the URL of its source file.
		 * 
		 * @param presentable the {@link Presentable} object the image belongs to
		 * @param resourceBase the resource base the file name is resolved against
		 * @param fileName the file name which defines the image
		 * @param cad {@code true}, if this is a CAD image
		 */
		CachedImage( Presentable presentable, String resourceBase, String fileName, boolean cad ) {
			this.cache = ImageCache.this;
			this.resourceBase = resourceBase;
			this.fileName = fileName;

			if( fileName.length() > 0 ) {
				Object obj = EngineSupport.resolveResource( presentable, resourceBase, 
												cad ? toCacheFileName( fileName ) : fileName );
				// resolveResource yields either a File or a URL. A File that is not a regular file
				// leaves url null.
				if( obj instanceof File ) {
					File file = (File)obj;
					if( file.isFile() ) {
						try {
							url = file.toURI().toURL();
						}
						catch( MalformedURLException e ) {
							e.printStackTrace();
						}
					}
				}
				else {
					url = (URL)obj;
				}				
			}
			
			// An empty file name, a missing file or a malformed URL all end here with url null.
			// Rendering then draws a placeholder.
			if( url == null ) {
				System.err.println( String.format(Messages.imageFileNotFound, fileName) );
			}
		}
		
	
		/**
		 * Renders this existing image entry bound to the cache at the specified 
		 * width and height.  Also updates the height and width if the re-render
		 * is successful. A non-positive size means the image's own size.
		 *
		 * @param someWidth the desired width for the cached image 
		 * @param someHeight the desired height for the cached image 
		 */
		final void render( int someWidth, int someHeight ) {
			// Skips the render and keeps the current image, which is still null for a new entry.
			if( someWidth*someHeight >= maxPixels ) {
				return;
			}
			
			// Saved so the previous state can be restored if allocation runs out of memory.
			int tempWidth = width;
			int tempHeight = height;
			
			BufferedImage tempImage = image;
			
			try {
				ImageIcon imgIcon = null;
				Image img = null;
				if( url != null ) {
					imgIcon = new ImageIcon( url );
					// Only a fully loaded image is drawn; any other load status falls through to
					// the placeholder.
					if( imgIcon.getImageLoadStatus() == MediaTracker.COMPLETE ) {
						img = imgIcon.getImage();
					}
				}				

				if( someWidth > 0 && someHeight > 0 ) {
					width = someWidth;
					height = someHeight;
				}
				else {
					if( img != null ) {
						width = img.getWidth( null );
						height = img.getHeight( null );
					}
					else {
						// With no requested size and no loadable image, the placeholder is
						// 100x100.
						width = 100;
						height = 100;
					}
				}

				image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
				Graphics2D g = image.createGraphics();
				
				try {
					if( img != null ) {
						g.drawImage( img, 0, 0, width, height, null );
					}

					else {
						g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

						g.setColor( Color.BLACK );
						// Coordinates end at width-1 and height-1 so the frame and cross stay
						// inside the buffer.
						g.drawRect( 0, 0, width-1, height-1 );
						g.drawLine( 0, 0, width-1, height-1 );
						g.drawLine( width-1, 0, 0, height-1 );
						
						g.setColor( Color.RED );
						g.setFont( PresentationSupport.getDefaultFont() );
						g.drawString( Messages.imageNotLoaded, 5, g.getFontMetrics().getAscent() + 5 );
						String s = url != null ? url.toString(): fileName;
						g.drawString( s, 5, g.getFontMetrics().getAscent()+g.getFontMetrics().getHeight() + 5 );

						System.err.println( String.format( Messages.imageNotLoadedLog, s ) );
					}
				}
				finally {
					g.dispose();
				}
				
				// The old buffer is flushed only after the new one has been fully drawn.
				if( tempImage != null ) {
					tempImage.flush();
				}
			}
			catch( OutOfMemoryError error ) {
				maxPixels = Math.min( maxPixels, width*height );
				
				width = tempWidth;
				height = tempHeight;
				image = tempImage;
			}
		}

		/**
		 * Renders the CAD drawing of this entry at the specified width and height.
		 * Draws a placeholder with the error text if the drawing cannot be read.
		 */
		final void renderCad( int someWidth, int someHeight, Color someColor, String[] someNames, 
								boolean[] someSelected, Color[] someColors, int someSimulationSettings ) {

			if( someWidth*someHeight >= maxPixels ) {
				return;
			}
			
			int tempWidth = width;
			int tempHeight = height;
			BufferedImage tempImage = image;

			try {				
				width = someWidth;
				height = someHeight;
				image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

				Graphics2D g = image.createGraphics();
				try {					
					// Bit value 2 of the simulation settings switches antialiasing on.
					g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, 
						(someSimulationSettings & 2) == 2 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF );
					
					CadDrawing drawing = null;

					// Drawings are shared by resource base and file name across all sizes and
					// variants. The soft reference lets the collector drop a drawing, which is
					// then read again.
					String key = resourceBase + fileName;
					SoftReference<CadDrawing> softref = cache.presentationCache.get( key );
					if( softref != null ) {
						drawing = softref.get();
					}
					
					if( drawing == null ) {
						// A null url makes openStream throw, and the catch below draws the
						// placeholder.
						drawing = CadReader.read( url.openStream() );
						cache.presentationCache.put( key, new SoftReference<CadDrawing>( drawing ) );						
					}					

					// A null or fully transparent color leaves the background transparent.
					if( someColor != null && someColor.getAlpha() != 0 ) {
						g.setColor( someColor );
						g.fillRect( 0, 0, width, height );
					}
					drawing.paint( g, width, height, someNames, someSelected, someColors, someSimulationSettings );
				}
				catch( Exception error ) {
					error.printStackTrace();
					
					g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					
					g.setColor( Color.BLACK );
					g.drawRect( 0, 0, width-1, height-1 );
					g.drawLine( width/2, 0, width/2, height-1 );
					g.drawLine( 0, height/2, width-1, height/2 );

					g.setColor( Color.RED );
					g.setFont( PresentationSupport.getDefaultFont() );
					g.drawString( Messages.cadNotLoaded, 5, g.getFontMetrics().getHeight() + 5 );
					String s = url != null ? url.toString(): fileName;
					g.drawString( s, 5, g.getFontMetrics().getAscent()+g.getFontMetrics().getHeight() + 5 );
					if( error.getLocalizedMessage() != null && error.getLocalizedMessage().trim().length() > 0  ) {
						g.drawString( error.getLocalizedMessage(), 5, 2*g.getFontMetrics().getAscent()+g.getFontMetrics().getHeight() + 5 );
					}
				}
				finally {
					g.dispose();
				}
				
				if( tempImage != null ) {
					tempImage.flush();
				}
			}
			catch( OutOfMemoryError error ) {
				maxPixels = Math.min( maxPixels, width*height );
				
				width = tempWidth;
				height = tempHeight;
				image = tempImage;
			}
		}
	}

	/**
	 * Raster entries are keyed by scope and path; CAD entries are keyed by scope, model class name
	 * and variant.
	 */
	private Map< CacheKey, CachedImage > cacheEntries = new HashMap< CacheKey, CachedImage >();

	/**
	 * Not emptied by clear(), so drawings already read survive a cache clear.
	 */
	private Map<String, SoftReference<CadDrawing>> presentationCache = new HashMap<String, SoftReference<CadDrawing>>();
		
	/*
	 * Matches the symbols :, ;, / and \ in a file name
	 */
	private final Pattern pathSeparatorPattern = Pattern.compile("\\:|\\;|\\/|\\\\"); 

	
	/**
	 * Returns the cached raster image, rendering it when it is not cached yet
	 * or when the requested size differs from the cached one.
	 * @param path the path of the image to render
	 * @param width the width to use to cache the rendered image in
	 * @param height  the height to use to cache the rendered image in
	 * @return the rendered image
	 */
	public BufferedImage getImage( Presentable caller, String scriptClass, String path, int width, int height ) {
		CacheKey key = new CacheKey( scriptClass, path );

		CachedImage simg = cacheEntries.get( key );
		if( simg == null ) {
			simg = new CachedImage( caller, scriptClass, path, false );
			// Rendered before being stored, so a failed first render caches an entry with a null
			// image.
			simg.render( width, height ); 
			cacheEntries.put( key, simg );
			return simg.image;
		}
		
		// A non-positive size returns the existing entry unchanged.
		if( width > 0 && height > 0 ) {
			// Differences of up to one pixel reuse the cached image. A cached 200x100 serves
			// 201x99, while 202x100 re-renders.
			if( Math.abs(simg.width - width) > 1 || Math.abs(simg.height - height) > 1 ) {
				simg.render( width, height );
			}
		}
		
		return simg.image;
	}	

	/**
	 * Returns the cached CAD image.
	 * @deprecated see {@link #getCAD(Presentable, String, String, int, int, int, Color, String[], boolean[], Color[], int, boolean)}
	 */
	@Deprecated
	public BufferedImage getCAD( Presentable caller, String scriptClass, String path, int textureIndex, 
			int width, int height, Color someColor, String[] someNames, boolean[] isHightLighted, Color[] color2D,
			boolean isSimOptimEnable, boolean reset ) {
		// The flag maps to settings 1 or 0, so this overload never turns antialiasing on.
		return getCAD(caller, scriptClass, path, textureIndex, width, height, someColor, someNames, isHightLighted, color2D, (isSimOptimEnable ?  1:0), reset);
	}
			
	/**
	 * Returns the cached CAD image, rendering it when it is not cached yet, when 
	 * the requested size differs from the cached one or when {@code reset} is set.
	 * @param path the path to the CAD file
	 * @param textureIndex the variant number of the cached image
	 * @param width desired width of the image, pixels
	 * @param height desired height of the image, pixels
	 * @param someColor the color to clear the underlying image fully before drawing
	 * @return the rendered image
	 */
	public BufferedImage getCAD( Presentable caller, String scriptClass, String path, int textureIndex, int width, int height, 
			Color someColor, String[] someNames, boolean[] isHightLighted, Color[] color2D, int someSimulationSettings, boolean reset ) {
		// The key uses the model class name, not the path. The path is used only when the entry is
		// first created.
		String name = EngineSupport.getModelClass(caller).getName();
		
		CacheKey key = new CacheKey( scriptClass, name, textureIndex );

		CachedImage simg = cacheEntries.get( key );
		if( simg == null ) {
				simg = new CachedImage( caller, scriptClass, path, true );
				// With a zero size mask the entry is stored unrendered, and its image stays null
				// until a later call re-renders it.
				if( ((BitFlags)caller.getEngine().getVMethods()).getSizeMask() != 0 ) {
					simg.renderCad( width, height, someColor, someNames, isHightLighted, color2D, someSimulationSettings );
				}
				cacheEntries.put( key, simg );
		}
		else {
			if( width > 0 && height > 0 ) {
				if( reset || Math.abs(simg.width - width) > 1 || Math.abs(simg.height - height ) > 1 ) {
					if( ((BitFlags)caller.getEngine().getVMethods()).getSizeMask() != 0 ) {
						simg.renderCad( width, height, someColor, someNames, isHightLighted, color2D, someSimulationSettings );
					}
				}
			}				
		}
		
		return simg.image;
	}	

	/**
	 * Clears the cache.
	 */
	public void clear() {
		cacheEntries.clear();		
	}
	
	public BufferedImage getCachedImage( Presentable aPresentable, String scriptClass, String path, int width, int height ) {
		CacheKey key = new CacheKey( scriptClass, path );

		CachedImage simg = cacheEntries.get( key );
		// Requires an exact size match, unlike the one-pixel tolerance in getImage, and never
		// renders.
		if( simg != null && simg.width == width && simg.height == height ) {
			return simg.image;
		}
		
		return null;
	}	

	/** 
	 * @deprecated for backward compatibility 
	 */
	@Deprecated
	public BufferedImage getCachedImage( Presentable caller, String fileName, int width, int height ) {
		String scriptName = EngineSupport.getScriptName( caller );
		return getCachedImage( caller, scriptName, fileName, width, height );
	}

	public BufferedImage getCachedImage( URL aUrl, int width, int height ) {
		// Scans every entry, raster and CAD alike, and returns the first match.
		for( CachedImage ci : cacheEntries.values() ) {
			if( ci.url != null && ci.url.equals( aUrl ) && ci.width == width && ci.height == height ) {
				return ci.image;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the path separators in the file name with underscores and
	 * appends the suffix "_xjal".
	 * @param fileName - input fileName - String
	 * @return the file name to look up the CAD file by
	 */
	private String toCacheFileName( String fileName ) {
		// For example, "a/b:c" becomes "a_b_c_xjal".
		return pathSeparatorPattern.matcher( fileName ).replaceAll( "_" ) + "_xjal";
	}
}
