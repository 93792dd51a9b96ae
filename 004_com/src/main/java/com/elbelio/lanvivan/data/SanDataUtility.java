package com.elbelio.lanvivan.data;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes SanData trees as JSON: an object is a SanObject, an array of objects (or an empty
 * array) a SanList, an array of numbers an int[]; a BitSet is written as the array of its set bits.
 */
public class SanDataUtility
{
	private SanDataUtility(){}

	private static final ObjectMapper mapper = new ObjectMapper();

	/** A new SanData; its id is the "Id" member, else the file name without ".json". */
	public static SanData readDataFromJSON(File file) throws SanDataException
	{
		try ( InputStream is = new FileInputStream(file) ) {
			return readDataFromJSON(is, file.getName());
		} catch ( IOException e ) {
			throw new SanDataException("cannot read " + file, e);
		}
	}

	public static SanData readDataFromJSON(InputStream is, String name) throws SanDataException
	{
		Map<String,Object> json = read(is, name);
		Object id = json.get("Id");
		if ( id == null ) {
			id = name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.json$", "");
		}
		SanData data = new SanData(id.toString(), id.toString());
		fill(data, json);
		return data;
	}

	/** Puts the members of the JSON file into target, replacing members of the same name. */
	public static void readValueFromJSON(File file, SanData target) throws SanDataException
	{
		try ( InputStream is = new FileInputStream(file) ) {
			fill(target, read(is, file.getName()));
		} catch ( IOException e ) {
			throw new SanDataException("cannot read " + file, e);
		}
	}

	public static void writeValueToJSON(File file, SanData data) throws SanDataException
	{
		try {
			mapper.writerWithDefaultPrettyPrinter().writeValue(file, toJson(data));
		} catch ( IOException e ) {
			throw new SanDataException("cannot write " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String,Object> read(InputStream is, String name) throws SanDataException
	{
		try {
			return mapper.readValue(is, LinkedHashMap.class);
		} catch ( IOException e ) {
			throw new SanDataException("cannot read " + name, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void fill(SanObject obj, Map<String,Object> json) throws SanDataException
	{
		for ( Map.Entry<String,Object> member : json.entrySet() ) {
			Object value = member.getValue();
			if ( value instanceof Map ) {
				fill(obj.newObj(member.getKey()), (Map<String,Object>)value);
			} else if ( value instanceof List ) {
				List<Object> list = (List<Object>)value;
				if ( list.isEmpty() || list.get(0) instanceof Map ) {
					SanList sanList = obj.newList(member.getKey());
					for ( Object entry : list ) fill(sanList.addObj(), (Map<String,Object>)entry);
				} else {
					int[] ints = new int[list.size()];
					for ( int i = 0; i < ints.length; i++ ) ints[i] = ((Number)list.get(i)).intValue();
					obj.putIntArray(member.getKey(), ints);
				}
			} else {
				obj.putMember(member.getKey(), value);
			}
		}
	}

	private static Object toJson(Object value)
	{
		if ( value instanceof SanObject ) {
			Map<String,Object> json = new LinkedHashMap<String,Object>();
			for ( Map.Entry<String,Object> member : ((SanObject)value).members.entrySet() )
				json.put(member.getKey(), toJson(member.getValue()));
			return json;
		}
		if ( value instanceof SanList ) {
			List<Object> json = new ArrayList<Object>();
			for ( SanObject obj : (SanList)value ) json.add(toJson(obj));
			return json;
		}
		if ( value instanceof BitSet ) return ((BitSet)value).stream().toArray();
		return value;
	}
}
