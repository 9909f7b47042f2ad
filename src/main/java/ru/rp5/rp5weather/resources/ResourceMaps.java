package ru.rp5.rp5weather.resources;

import java.util.HashMap;
import java.util.Map;

import ru.rp5.rp5weather.R;

/**
 * Lookup tables built fresh on every call, so callers may modify the returned maps without
 * affecting each other.
 */
public class ResourceMaps {
	/**
	 * Method that maps developer-defined string identifiers of widget's backgrounds to drawable resources.
	 * Plain backgrounds map to a single drawable, image backgrounds to an array of small, medium, xmedium and large drawables.
	 * @return map of developer-defined identifiers for drawable resources.
	 */
	public static Map<String, Object> getDrawableMap(){
		// Values are mixed: an Integer for plain backgrounds and an int[] for image backgrounds,
		// so callers must check the type before casting.
		Map<String, Object> drawableMap = new HashMap<String, Object>();
		
		drawableMap.put("transparent", R.drawable.appwidget_transparent);
		drawableMap.put("clear", R.drawable.appwidget_clear);
		drawableMap.put("white", R.drawable.appwidget_white);
		drawableMap.put("black", R.drawable.appwidget_black);
		
		// Array order is small, medium, xmedium, large; callers index by size, so every image
		// entry must keep exactly four items in this order.
		drawableMap.put("rock", new int[]{R.drawable.rock_small, R.drawable.rock_medium, R.drawable.rock_xmedium, R.drawable.rock_large});
		drawableMap.put("wood", new int[]{R.drawable.wood_small, R.drawable.wood_medium, R.drawable.wood_xmedium, R.drawable.wood_large});
		drawableMap.put("cliff", new int[]{R.drawable.cliff_small, R.drawable.cliff_medium, R.drawable.cliff_xmedium, R.drawable.cliff_large});
		drawableMap.put("bay", new int[]{R.drawable.bay_small, R.drawable.bay_medium, R.drawable.bay_xmedium, R.drawable.bay_large});
		drawableMap.put("sky", new int[]{R.drawable.sky_small, R.drawable.sky_medium, R.drawable.sky_xmedium, R.drawable.sky_large});
		drawableMap.put("field", new int[]{R.drawable.field_small, R.drawable.field_medium, R.drawable.field_xmedium, R.drawable.field_large});
		drawableMap.put("branch", new int[]{R.drawable.branch_small, R.drawable.branch_medium, R.drawable.branch_xmedium, R.drawable.branch_large});
		drawableMap.put("spruce", new int[]{R.drawable.spruce_small, R.drawable.spruce_medium, R.drawable.spruce_xmedium, R.drawable.spruce_large});
		drawableMap.put("crimson", new int[]{R.drawable.crimson_small, R.drawable.crimson_medium, R.drawable.crimson_xmedium, R.drawable.crimson_large});
		drawableMap.put("urinary", new int[]{R.drawable.urinary_small, R.drawable.urinary_medium, R.drawable.urinary_xmedium, R.drawable.urinary_large});
		drawableMap.put("holodryga", new int[]{R.drawable.holodryga_small, R.drawable.holodryga_medium, R.drawable.holodryga_xmedium, R.drawable.holodryga_large});

		// Keys are camelCase while drawable names use underscores; the key, not the file name, is
		// what gets stored and looked up.
		drawableMap.put("springMountains", new int[]{R.drawable.spring_mountains_small, R.drawable.spring_mountains_medium, R.drawable.spring_mountains_xmedium, R.drawable.spring_mountains_large});
		drawableMap.put("floweredTree", new int[]{R.drawable.flowered_tree_small, R.drawable.flowered_tree_medium, R.drawable.flowered_tree_xmedium, R.drawable.flowered_tree_large});
		drawableMap.put("fieldCrocusEvening", new int[]{R.drawable.field_crocus_evening_small, R.drawable.field_crocus_evening_medium, R.drawable.field_crocus_evening_xmedium, R.drawable.field_crocus_evening_large});
		drawableMap.put("dandelionSpaces", new int[]{R.drawable.dandelion_spaces_small, R.drawable.dandelion_spaces_medium, R.drawable.dandelion_spaces_xmedium, R.drawable.dandelion_spaces_large});
		drawableMap.put("floweringCherryBranches", new int[]{R.drawable.flowering_cherry_branches_small, R.drawable.flowering_cherry_branches_medium, R.drawable.flowering_cherry_branches_xmedium, R.drawable.flowering_cherry_branches_large});
		drawableMap.put("yellowDaisies", new int[]{R.drawable.yellow_daisies_small, R.drawable.yellow_daisies_medium, R.drawable.yellow_daisies_xmedium, R.drawable.yellow_daisies_large});
		
		return drawableMap;
	}
	/**
	 * Method that maps developer-defined string identifiers of widget's styles to string array resources of values and names.
	 * @return map of developer-defined identifiers for style entries.
	 */
	public static Map<String, int[]> getStyleMap(){
		Map<String, int[]> styleMap = new HashMap<String, int[]>();
		
		// Each entry is a pair of array ids, values at index 0 and display names at index 1.
		styleMap.put("STYLE", new int[]{R.array.style_values, R.array.style_names});
		
		return styleMap;
	}
	/**
	 * Method that maps developer-defined string identifiers of forecast parameters types to arrays of string identifiers of types of 
	 * forecast parameters.
	 * @return map of developer-defined identifiers of forecast parameters types to arrays of string identifiers of types of 
	 *         forecast parameters.
	 */
	public static Map<String, int[]> getParameterMap(){
		Map<String, int[]> parameterMap = new HashMap<String, int[]>();
		
		// Same pair layout as the style map: values first, names second; the two arrays must stay
		// index-aligned.
		parameterMap.put("CLOUD_COVER", new int[]{R.array.cloud_cover_values, R.array.cloud_cover_names});
		parameterMap.put("PRESSURE", new int[]{R.array.pressure_values, R.array.pressure_names});
		parameterMap.put("PRECIPITATION", new int[]{R.array.precipitation_values, R.array.precipitation_names});
		parameterMap.put("TEMPERATURE", new int[]{R.array.temperature_values, R.array.temperature_names});
		parameterMap.put("WIND", new int[]{R.array.wind_values, R.array.wind_names});
		
		return parameterMap;
	}
}
