/*
 * Feature record with an id, feature text, owning task id and type.
 */
package com.lorratro.lib.api.common;

public class UnreFeature {
    public String id;
    public String feature;
    public String taskId;
    public String type;
}
