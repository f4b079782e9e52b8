/* Stand-in for the native engine's stream interface (the engine is not here). */
package com.esri.arcgis.system;

public interface IStream {
}
