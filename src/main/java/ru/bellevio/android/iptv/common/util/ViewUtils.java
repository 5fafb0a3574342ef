/*
 * View styling helpers. Drawables and menu icons are tinted with the current theme's
 * colorControlNormal. A progress bar's layers get control colors, with the track and secondary
 * progress faded by the theme's disabled alpha. Other helpers make a view focusable or give it a
 * selectable background. Colors are resolved through one TypedArray lookup that reads a single
 * attribute each time, using static buffers that every call shares without locking.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import free.load.dimon.tv.R;

public class ViewUtils {
	
	/**
	 * Reused by every call so that resolving a color creates no new objects. Each call overwrites
	 * both buffers before reading them.
	 */
	private final static int[] attrBuffer = new int[1];
	private final static TypedValue typedValue = new TypedValue();

	private static int getControlColor(Context context) {

		return resolveColorAttr(context, R.attr.colorControlNormal);
	}

	private static int resolveColorAttr(Context context, int colorAttr) {

		attrBuffer[0] = colorAttr;

		// Resolves the attribute from the context's theme. A missing attribute gives 0, which is a
		// fully transparent color.
		TypedArray a = context.obtainStyledAttributes(null, attrBuffer);

		try {
			return a.getColor(0, 0);
			
		} finally {
			// Recycling in finally returns the TypedArray even when getColor throws.
			a.recycle();
		}
	}

	private static void tintDrawable(Drawable drawable, int color) {
		if (drawable != null) {
			// SRC_IN replaces the drawable's colors with the tint color and keeps its alpha, so
			// the icon's shape stays as it was.
			drawable.setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
	}

	/** A view that D-pad users reach by focus. */
	public static void setupView(View view) {
		view.setFocusable(true);
	}

	public static void applySelectableBackground(View view) {
		
		// Applied only on Lollipop and newer, and only when the setting has not turned it off.
		// Otherwise the view keeps its current background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				!AppSettings.get(view.getContext()).isSelectableBackgroundDisabled())
			view.setBackgroundResource(R.drawable.selectable_list_item_background);
	}

	public static Drawable wrapAndTint(Drawable drawable, Context context) {
		
		int color = getControlColor(context);

		Drawable wrapped = DrawableCompat.wrap(drawable);
		// Mutating first keeps the tint on this drawable. Without it, the tint would also show on
		// other drawables that share the same resource state.
		drawable.mutate();
		DrawableCompat.setTint(wrapped, color);

		return wrapped;
	}

	public static void tintMenuIcons(Menu menu, int color) {

		for (int i = 0; i < menu.size(); i++) {

			MenuItem menuItem = menu.getItem(i);
			Drawable itemIcon = menuItem.getIcon();
		
			if (itemIcon != null) {

				Drawable wrappedDrawable = DrawableCompat.wrap(itemIcon);
				itemIcon.mutate();
				DrawableCompat.setTint(wrappedDrawable, color);
		
				menuItem.setIcon(wrappedDrawable);
			}
		}
	}

	public static void tintMenu(Menu menu, Context context) {
		
		int color = getControlColor(context);

		tintMenuIcons(menu, color);	
	}
	
	/**
	 * The item's own icon is tinted with the color from the application context. Submenu icons use
	 * the activity context's color, so the two can differ when the contexts have different themes.
	 */
	public static void tintMenuItem(MenuItem item, Context applicationContext, Context activityContext) {
		
		int color = getControlColor(applicationContext);
		
		Drawable itemIcon = item.getIcon();
		
		if (itemIcon != null) {
			
			Drawable wrappedDrawable = DrawableCompat.wrap(itemIcon);
			itemIcon.mutate();
			DrawableCompat.setTint(wrappedDrawable, color);
			
			item.setIcon(wrappedDrawable);
		}
		
		SubMenu subMenu = item.getSubMenu();
		
		if (subMenu != null)
			tintMenuIcons(subMenu, getControlColor(activityContext));
	}
	

	public static void tintProgressBar(ProgressBar progressBar) {

		Drawable progressDrawable = progressBar.getProgressDrawable();
		Context context = progressBar.getContext();

		// Only layered progress drawables are tinted. Any other drawable is left as it is, and
		// layers that cannot be found come back as null and are skipped by tintDrawable.
		if (progressDrawable instanceof LayerDrawable) {

			LayerDrawable loadingDrawable = (LayerDrawable) progressDrawable;

			int colorControlNormal = resolveColorAttr(context, R.attr.colorControlNormal);
			int colorControlActivated = resolveColorAttr(context, R.attr.colorControlActivated);

			Resources.Theme theme = context.getTheme();
			TypedValue value = typedValue;
			// The theme's disabled alpha scales the color's own alpha. For example, 0.5 times an
			// opaque alpha of 255 gives Math.round(127.5), which is 128.
			theme.resolveAttribute(android.R.attr.disabledAlpha, value, true);
			float alpha = value.getFloat();

			// background and secondary progress are drawn with the theme's disabled alpha
			tintDrawable(loadingDrawable.findDrawableByLayerId(android.R.id.background),
					ColorUtils.setAlphaComponent(colorControlNormal,
							Math.round(Color.alpha(colorControlNormal) * alpha)));

			tintDrawable(loadingDrawable.findDrawableByLayerId(android.R.id.secondaryProgress),
					ColorUtils.setAlphaComponent(colorControlActivated,
							Math.round(Color.alpha(colorControlActivated) * alpha)));

			// The main progress layer uses the activated color at full alpha.
			tintDrawable(loadingDrawable.findDrawableByLayerId(android.R.id.progress), colorControlActivated);
		}
	}
}
