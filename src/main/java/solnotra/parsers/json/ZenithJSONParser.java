package solnotra.parsers.json;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONParserConfiguration;
import org.json.JSONTokener;

/**
 * Decodes JSON text into ZPE values: objects become ZPEMaps keyed by ZPEStrings, arrays ZPELists, and strings,
 * numbers, booleans and null ZPEStrings of their text.
 */
public class ZenithJSONParser
{

	/**
	 * Decodes one JSON value.
	 *
	 * @param json the JSON text; white space around the value is allowed
	 * @param strict if true, only standard JSON is accepted; if false, unquoted and single-quoted strings are too
	 * @return the decoded value
	 * @throws MalformedJSONException if the text is not one JSON value
	 */
	public ZPEType jsonDecode(String json, boolean strict) throws MalformedJSONException
	{
		try
		{
			JSONTokener tokener = new JSONTokener(json, new JSONParserConfiguration().withStrictMode(strict));
			Object value = tokener.nextValue();

			// nextClean returns 0 only at the end of the text, so any other character is trailing
			// text, e.g. the 2 in "{\"a\": 1} 2".
			if (tokener.nextClean() != 0)
			{
				throw new MalformedJSONException("Unexpected text after the JSON value");
			}
			return toZPEType(value);
		}
		catch (JSONException e)
		{
			// JSONException is unchecked. Rewrapping it gives callers a single checked failure
			// type.
			throw new MalformedJSONException(e.getMessage());
		}
	}

	private ZPEType toZPEType(Object value)
	{
		if (value instanceof JSONObject)
		{
			ZPEMap map = new ZPEMap();
			for (String key : ((JSONObject) value).keySet())
			{
				map.put(new ZPEString(key), toZPEType(((JSONObject) value).get(key)));
			}
			return map;
		}

		if (value instanceof JSONArray)
		{
			ZPEList list = new ZPEList();
			for (Object item : (JSONArray) value)
			{
				list.add(toZPEType(item));
			}
			return list;
		}

		// Numbers keep the text org.json gives them, so 1.10 stays "1.10". JSON null becomes the
		// text of JSONObject.NULL.
		return new ZPEString(value.toString());
	}

}
