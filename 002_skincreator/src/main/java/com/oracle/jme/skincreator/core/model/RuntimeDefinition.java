package com.oracle.jme.skincreator.core.model;

/**
 * Describes a runtime definition.
 */
public class RuntimeDefinition implements Comparable<RuntimeDefinition> {
    public static enum RuntimeType {
        CLDC,
        CDC,
        IMPNG;
    };
    
    private RuntimeType type;  // runtime type
    private String id;  // runtime identifier
    private String name;  // runtime name
    
    /**
     * Creates a new runtime definition with the specified type, id and name.
     *
     * @param type runtime type
     * @param id runtime id
     * @param name runtime name
     */
    public RuntimeDefinition(RuntimeType type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }
    
    /**
     * Gets the runtime id.
     *
     * @return the runtime id
     */
    public String getID() {
        return id;
    }

    /**
     * Gets the runtime type.
     *
     * @return the runtime type
     */
    public RuntimeType getType() {
        return type;
    }
                                                
    /**
     * Gets the runtime name.
     *
     * @return the runtime name
     */
    public String getName() {
        return name;
    }

    /**
     * Ordering is by name only, and a null name throws NullPointerException. Two definitions can
     * compare as equal while differing in type or id.
     */
    @Override
    public int compareTo(RuntimeDefinition o) {
        return name.compareTo(o.name);
    }
    
}
