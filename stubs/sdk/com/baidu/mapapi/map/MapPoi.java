// Plain map SDK stand-in, written from the app's calls: a named place on the map (none are shown).
package com.baidu.mapapi.map;

public class MapPoi {
}
