/*
 * Parses a cached string into T; toJSONString serializes with circular-reference detection off,
 * writing repeated objects in full.
 */
package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

@FunctionalInterface
public interface MRPCacheSerializer<T> {
    T fromJSONString(String s);
    static String toJSONString(Object object){
        return JSON.toJSONString(object, new SerializerFeature[] { SerializerFeature.DisableCircularReferenceDetect });
    }
}
