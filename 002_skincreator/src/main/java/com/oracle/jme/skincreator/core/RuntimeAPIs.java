/*
 * Builds a catalogue of runtime APIs from the main manifest attributes of jars named in a
 * comma-separated list, and sorts each definition into configurations, profiles (grouped by id,
 * then version) or optionals. Each jar may declare dependencies as comma-separated groups of
 * pipe-separated entries such as "id>=version". Target profiles are the profiles that no other
 * profile's dependency entries accept. The optionals offered for a chosen configuration and
 * profile are those whose dependencies accept both. The two path builders return comma-separated
 * jar names, and a set of keys already added stops any jar from appearing twice.
 */
package com.oracle.jme.skincreator.core;

import com.oracle.jme.skincreator.ui.UIUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Utility class to read in the bundled runtime API jars, and provide the logic so that the user
 * may choose the desired set of APIs to be targeted.
 */
public class RuntimeAPIs {

    /**
     * Identifies an API by id plus an optional version; equality and hash use both fields, and a
     * null version is allowed because Arrays.equals and Arrays.hashCode accept null elements.
     */
    public static class APIKey {

        private String id;
        private String version;

        public APIKey(String _id,  String _version) {
            id = _id;
            version = _version;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] {id, version});
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof APIKey) {
                APIKey key = (APIKey)obj;
                return Arrays.equals(new Object[] {id, version}, new Object[] {key.id, key.version});
            } else {
                return false;
            }
        }

        public String getID() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return toString(false);
        }

        public String toString(boolean useUnderscore) {
            // For id "X" and version "1.0" this gives "X 1.0", or "X_1.0" with useUnderscore; a
            // null version gives just "X".
            return id+((version == null)? "" : ((useUnderscore)? "_" : " ")+version);
        }

        public String getBeanValue() {
            return id+((version == null)? "" : "-"+version);
        }

        /**
         * Splits both versions on dots and compares segment by segment, numerically when both
         * parse as integers and as strings otherwise. The result is a signed difference, not just
         * -1, 0 or 1. A null version sorts below any non-null one. For example, "1.10" against
         * "1.9" gives 10-9 = 1. "1.2" against "1.2.1" matches on the shared prefix and returns 2-3
         * = -1, so the longer version counts as greater.
         */
        public int compareVersion(String _version) {
            String _this = getVersion();

            if(_this == null)
                return (_version == null)? 0 : -1;
            if(_version == null)
                return (_this == null)? 0 : 1;

            String[] a = _this.split("\\.");
            String[] b = _version.split("\\.");
            for(int i=0; i < Math.min(a.length, b.length); i++) {
                try {
                    int c = Integer.parseInt(a[i])-Integer.parseInt(b[i]);
                    if(c != 0)
                        return c;
                } catch(NumberFormatException e) {
                    int c = a[i].compareTo(b[i]);
                    if(c != 0)
                        return c;
                }
            }

            return a.length-b.length;
        }
    }

    public enum APIType {
        Configuration,
        Profile,
        Optional
    }

    //================================================================
    private static class APIDependency {

        /**
         * Id and optional version parsed from one dependency entry; the version is set only when
         * an operand was found.
         */
        private APIKey key;
        private String operand; // like "<", "<=", ">", etc.. null = exists independent from version

        /**
         * The two-character operands are tried before "=", ">" and "<". For "A>=1.0", an earlier
         * match on "=" would give the id "A>" and the version "1.0" with the wrong operand. When
         * no operand occurs, the whole trimmed entry becomes the id and the version stays null.
         */
        public APIDependency(String dependency) {
            String[] operands = {"<=", ">=", "=", ">", "<"};
            key = new APIKey(dependency.trim(), null);
            operand = null;
            for(String o : operands) {
                int i = dependency.indexOf(o);
                if(i >= 0) {
                    operand = o;
                    key = new APIKey(dependency.substring(0, i).trim(), dependency.substring(i+o.length()).trim());
                    break;
                }
            }
        }

        public APIKey getKey() {
            return key;
        }

        /**
         * Entries about another id accept any definition, and a versionless entry accepts every
         * version of its id. Otherwise c compares this entry's version with the definition's. For
         * "CLDC>=1.0" against CLDC 1.1, compareVersion("1.1") returns -1, meaning the definition
         * is newer, so only ">" or ">=" accepts it.
         */
        public boolean satisfy(APIDefinition definition) {

            //we only check the ids if both are of the same id...
            if(!key.getID().equals(definition.getKey().getID())) {
                return true;
            }

            if(key.getVersion() == null) {
                return true;
            }

            //if defined we verify the versions to make sure that the current selection is good
            int c = compareVersion(definition.getKey().getVersion());
            if(c < 0) {
                return new HashSet<String>(Arrays.asList(">", ">=")).contains(operand);
            } else if(c > 0) {
                return new HashSet<String>(Arrays.asList("<", "<=")).contains(operand);
            } else {
                return new HashSet<String>(Arrays.asList("=", "<=", ">=")).contains(operand);
            }
        }

        private int compareVersion(String compareVersion) {
            return key.compareVersion(compareVersion);
        }
    }

    /**
     * Holds the entries of one pipe-separated group from a dependency expression.
     */
    private static class OrAPIDependencies {

        private List<APIDependency> dependencies = new ArrayList<APIDependency>();

        private OrAPIDependencies(String orDependenciesExpression) {
            for(String s : orDependenciesExpression.split("\\|")) {
                dependencies.add(new APIDependency(s));
            }
        }

        /**
         * Returns false as soon as any entry rejects any of the given definitions; entries naming
         * other ids always pass.
         */
        public boolean satisfy(APIDefinition... definitions) {
            for(APIDefinition definition : definitions) {
                for(APIDependency dependency : dependencies) {
                    if(!dependency.satisfy(definition)) {
                        return false;
                    }
                }
            }

            return true;
        }

        public List<APIDependency> getDependencies() {
            return dependencies;
        }
    }

    /**
     * Holds the comma-separated groups of a dependency expression; a null expression yields no
     * groups, so satisfy returns true for every definition.
     */
    private static class AndAPIDependencies {

        private List<OrAPIDependencies> orDependencies = new ArrayList<OrAPIDependencies>();

        private AndAPIDependencies(String andDependenciesExpression) {
            if(andDependenciesExpression != null) {
                for(String s : andDependenciesExpression.split(",")) {
                    orDependencies.add(new OrAPIDependencies(s));
                }
            }
        }

        public boolean satisfy(APIDefinition... definitions) {
            for(APIDefinition definition : definitions) {
                for(OrAPIDependencies dependencies : orDependencies) {
                    if(!dependencies.satisfy(definition)) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Drops the grouping so callers can walk every entry when looking up profiles that a
         * definition depends on.
         */
        public List<APIDependency> getFlatDependencies() {
            List<APIDependency> flatList = new ArrayList<APIDependency>();
            for(OrAPIDependencies dependencies : orDependencies) {
                flatList.addAll(dependencies.getDependencies());
            }
            return flatList;
        }
    }

    /**
     * One API read from a jar manifest; equals and hashCode use only the key, so the HashSet and
     * map lookups in this class treat two definitions with the same id and version as one.
     */
    public static class APIDefinition implements Comparable<APIDefinition> {

        private APIKey key;
        private String name;
        private APIType type;
        private AndAPIDependencies dependencies;
        private String jarName;

        private APIDefinition(APIKey key, String name, APIType type, String dependenciesExpression, String jarName) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.dependencies = new AndAPIDependencies(dependenciesExpression);
            this.jarName = jarName;
        }

        public APIKey getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public APIType getType() {
            return type;
        }

        public AndAPIDependencies getDependencies() {
            return dependencies;
        }

        public String getJarName() {
            return jarName;
        }

        @Override
        public int compareTo(APIDefinition object) {
            return compareTo(object, true, false);
        }

        /**
         * Compares the display strings. When both contain " - ", the one where it occurs earlier
         * sorts first; otherwise plain string order decides.
         */
        public int compareTo(APIDefinition object,  boolean includeVersion, boolean includeExplicitOptionality) {
            String s1 = toString(includeVersion, includeExplicitOptionality);
            String s2 = object.toString(includeVersion, includeExplicitOptionality);
            int i1 = s1.indexOf(" - ");
            int i2 = s2.indexOf(" - ");
            if(i1 >= 0 && i2 >= 0) {
                int d = i1-i2;
                if(d != 0)
                    return d;
            }
            return s1.compareTo(s2);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if(object instanceof APIDefinition) {
                APIDefinition another = (APIDefinition)object;
                return key.equals(another.key);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return toString(true, false);
        }

        /**
         * Optional APIs, or any API when includeExplicitOptionality is set, take a localized name
         * looked up by id, then by id_version, then fall back to the manifest name; other APIs
         * show their bare id. The chosen value is then formatted with the API.Name or
         * API.NameWithVersion resource pattern.
         */
        public String toString(boolean includeVersion, boolean includeExplicitOptionality) {
            String id = key.getID();
            String version = key.getVersion();
            String value;
            if(APIType.Optional == type || includeExplicitOptionality) {
                try {
                    value = UIUtils.getUIString("Optional.API.Name."+id);
                } catch(MissingResourceException e) {
                    if(version == null) {
                        value = name;
                    } else {
                        try {
                            value = UIUtils.getUIString("Optional.API.Name."+id+"_"+version);
                            // The name came from a version-specific resource, so the version is
                            // not appended to it again.
                            includeVersion = false;
                        } catch(MissingResourceException e2) {
                            value = name;
                        }
                    }
                }
            } else {
                value = id;
            }
            if(version == null || !includeVersion)
                return MessageFormat.format(UIUtils.getUIString("API.Name"), value);
            else
                return MessageFormat.format(UIUtils.getUIString("API.NameWithVersion"), value, version);
        }
    }

    //================================================================
    private Map<APIKey, APIDefinition> configurations = new HashMap<APIKey, APIDefinition>();
    /**
     * Profile id, then version, then definition; a later jar with the same id and version replaces
     * the earlier one.
     */
    private Map<String, Map<String, APIDefinition>> profiles = new HashMap<String, Map<String, APIDefinition>>();
    /**
     * Insertion-ordered, so getTargetOptionals returns optionals in the order their jars appear in
     * the list.
     */
    private Map<APIKey, APIDefinition> optionals = new LinkedHashMap<APIKey, APIDefinition>();

    /**
     * A null list loads nothing. Names are used exactly as split, without trimming. Jars that
     * cannot be read or lack the API, API-Name or API-Type attribute are skipped, because fromJar
     * returns null for them.
     */
    public RuntimeAPIs(File apisFolder, String jarNameList) {

        String[] jarNames = (jarNameList != null)? (jarNameList.split(",")) : new String[0];

        for(String jarName : jarNames) {
            APIDefinition apiDefinition = fromJar(apisFolder, jarName);
            if(apiDefinition != null) {
                APIKey key = apiDefinition.getKey();
                String id = key.getID();

                switch(apiDefinition.getType()) {
                    case Configuration:
                        configurations.put(key, apiDefinition);
                        break;
                    case Profile:  {
                        Map<String, APIDefinition> versions = profiles.get(id);
                        if(versions == null) {
                            versions = new HashMap<String, APIDefinition>();
                            profiles.put(id, versions);
                        }
                        versions.put(key.getVersion(), apiDefinition);
                    } break;
                    case Optional:
                        optionals.put(apiDefinition.getKey(), apiDefinition);
                }
            }
        }
    }

    public Map<APIKey, APIDefinition> getTargetConfigurations() {
        return configurations;
    }

    /**
     * Returns an empty set unless both keys are known. The profile key must belong to a target
     * profile, because parent profiles are excluded from getTargetProfiles.
     */
    public Set<APIKey> getTargetOptionalsKeys(APIKey configurationKey,  APIKey profileKey) {
        final Set<APIKey> result = new HashSet<APIKey>();
        APIDefinition configuration = getTargetConfigurations().get(configurationKey);
        APIDefinition profile = getTargetProfiles().get(profileKey);
        if(profile != null && configuration != null)
            iterateOverTargetOptionals(configuration, profile, new APIAction() {
                @Override
                public void run(APIDefinition apiDefinition) {
                    result.add(apiDefinition.getKey());
                }
            });
        return result;
    }

    /**
     * Callback that lets getTargetOptionalsKeys and getTargetOptionals share the filtering loop
     * while collecting different results.
     */
    private static interface APIAction {

        void run(APIDefinition apiDefinition);
    }

    private void iterateOverTargetOptionals(APIDefinition configuration, APIDefinition profile, APIAction apiAction) {
        for(APIDefinition optional : optionals.values()) {
            // The optional's whole dependency expression must accept both the configuration and
            // the profile.
            if(optional.getDependencies().satisfy(configuration, profile)) {
                apiAction.run(optional);
            }
        }
    }

    public List<APIDefinition> getTargetOptionals(APIDefinition configuration, APIDefinition profile) {
        final List<APIDefinition> result = new ArrayList<APIDefinition>();
        iterateOverTargetOptionals(configuration, profile, new APIAction() {
            @Override
            public void run(APIDefinition apiDefinition) {
                result.add(apiDefinition);
            }
        });
        return result;
    }

    /**
     * Precondition: both keys must resolve, and every key in apiKeys must be in optionals. The
     * jars are added in this order: the configuration, then every profile version accepted by the
     * chosen profile's dependency entries, then the profile itself, then one optional per id.
     */
    public String getTargetBootClassPath(APIKey configurationKey, APIKey profileKey, Collection<APIKey> apiKeys) {

        APIDefinition configuration = getTargetConfigurations().get(configurationKey);
        APIDefinition profile = getTargetProfiles().get(profileKey);

        StringBuilder jarNames = new StringBuilder(configuration.getJarName());

        List<APIDependency> flatDependencies = profile.getDependencies().getFlatDependencies();
        // Seeded with the configuration key so that nothing with the same key is appended again
        // after the first jar.
        Set<APIKey> addedKeys = new HashSet<APIKey>(Arrays.asList(configurationKey));
        for(APIDependency dependency : flatDependencies) {
            Map<String, APIDefinition> profileVersions = profiles.get(dependency.getKey().getID());
            if(profileVersions != null) {
                for(APIDefinition bProfile : profileVersions.values()) {
                    if(dependency.satisfy(bProfile)) {
                        if(addedKeys.add(bProfile.getKey())) {
                            jarNames.append(", ").append(bProfile.getJarName());
                        }
                    }
                }
            }
        }
        if(addedKeys.add(profileKey)) {
            jarNames.append(", ").append(profile.getJarName());
        }

        Map<String, List<APIKey>> filteredAPIKeys = new HashMap<String, List<APIKey>>();
        for(APIKey key : apiKeys) {
            String id = key.getID();
            List<APIKey> listKey = filteredAPIKeys.get(id);
            if(listKey == null) {
                listKey = new ArrayList<APIKey>();
                filteredAPIKeys.put(id, listKey);
            }
            listKey.add(key);
        }

        // only the highest version of each optional API goes on the boot class path
        for(List<APIKey> listKey : filteredAPIKeys.values()) {
            Collections.sort(listKey, new Comparator<APIKey>() {
                @Override
                public int compare(APIKey o1, APIKey o2) {
                    return o1.compareVersion(o2.getVersion());
                }
            });
            // After the ascending sort, the last key is the highest; for versions "1.0" and "1.1"
            // of one id, only the "1.1" jar is added.
            APIKey biggestKey = listKey.get(listKey.size()-1);
            if(addedKeys.add(biggestKey)) {
                jarNames.append(", ").append(optionals.get(biggestKey).getJarName());
            }
        }
return jarNames.toString();
    }

    /**
     * Builds a path like getTargetBootClassPath, with three differences. It also adds older
     * versions of the chosen configuration and of the chosen target profile. It adds every
     * requested optional rather than only the highest version per id. These older versions come
     * from HashMap iteration, so their relative order is not fixed.
     */
    public String getTargetAPIsPath(APIKey configurationKey, APIKey profileKey, Collection<APIKey> apiKeys) {

        Map<APIKey, APIDefinition> targetConfigurations = getTargetConfigurations();
        APIDefinition targetConfiguration = targetConfigurations.get(configurationKey);

        Map<APIKey, APIDefinition> targetProfiles = getTargetProfiles();
        APIDefinition profile = targetProfiles.get(profileKey);

        StringBuilder jarNames = new StringBuilder(targetConfiguration.getJarName());

        List<APIDependency> flatDependencies = profile.getDependencies().getFlatDependencies();
        Set<APIKey> addedKeys = new HashSet<APIKey>(Arrays.asList(configurationKey));

        for(APIKey key : targetConfigurations.keySet()) {
            // A positive result means the chosen configuration is newer than this key; with 1.1
            // chosen, a loaded 1.0 of the same id is added.
            if(key.getID().equals(configurationKey.getID()) && configurationKey.compareVersion(key.getVersion()) > 0) {
                if(addedKeys.add(key)) {
                    jarNames.append(", ").append(targetConfigurations.get(key).getJarName());
                }
            }
        }

        for(APIDependency dependency : flatDependencies) {
            Map<String, APIDefinition> profileVersions = profiles.get(dependency.getKey().getID());
            if(profileVersions != null) {
                for(APIDefinition bProfile : profileVersions.values()) {
                    if(dependency.satisfy(bProfile)) {
                        if(addedKeys.add(bProfile.getKey())) {
                            jarNames.append(", ").append(bProfile.getJarName());
                        }
                    }
                }
            }
        }

        if(addedKeys.add(profileKey)) {
            jarNames.append(", ").append(profile.getJarName());
        }

        for(APIKey key : targetProfiles.keySet()) {
            // Only target profiles are scanned here; older versions that are parent profiles were
            // already added through the dependency loop.
            if(key.getID().equals(profileKey.getID()) && profileKey.compareVersion(key.getVersion()) > 0) {
                if(addedKeys.add(key)) {
                    jarNames.append(", ").append(targetProfiles.get(key).getJarName());
                }
            }
        }

        // Each requested key must be present in optionals.
        for(APIKey apiKey : apiKeys) {
            if(addedKeys.add(apiKey)) {
                jarNames.append(", ").append(optionals.get(apiKey).getJarName());
            }
        }

        return jarNames.toString();
    }

    public APIDefinition getOptional(APIKey apiKey) {
        return optionals.get(apiKey);
    }

    /**
     * Recomputed on every call. A profile counts as a parent when any profile's dependency entry
     * names its id and accepts its version. For example, if P depends on "Q>=1.0", then loaded Q
     * 1.0 and Q 1.1 are both parents, and only P remains a target.
     */
    public Map<APIKey, APIDefinition> getTargetProfiles() {

        Set<APIDefinition> parentProfiles = new HashSet<APIDefinition>();

        for(Map<String, APIDefinition> versions : profiles.values()) {
            for(APIDefinition definition : versions.values()) {
                for(APIDependency dependency : definition.getDependencies().getFlatDependencies()) {
                    Map<String, APIDefinition> profileVersions = profiles.get(dependency.getKey().getID());
                    if(profileVersions != null) {
                        for(APIDefinition bDefinition : profileVersions.values()) {
                            if(dependency.satisfy(bDefinition)) {
                                parentProfiles.add(bDefinition);
                            }
                        }
                    }
                }
            }
        }

        Map<APIKey, APIDefinition> targetProfiles = new HashMap<APIKey, APIDefinition>();
        for(Map<String, APIDefinition> versions : profiles.values()) {
            for(APIDefinition definition : versions.values()) {
                if(!parentProfiles.contains(definition)) {
                    targetProfiles.put(definition.getKey(), definition);
                }
            }
        }

        return targetProfiles;
    }

    /**
     * The key must belong to a target profile. Only the direct parents accepted by that profile's
     * dependency entries are returned, one level deep.
     */
    public Set<APIDefinition> getParentProfiles(APIKey targetProfileKey) {

        Set<APIDefinition> parentProfiles = new HashSet<APIDefinition>();
        Map<APIKey, APIDefinition> targetProfiles = getTargetProfiles();

        APIDefinition definition = targetProfiles.get(targetProfileKey);

        for(APIDependency dependency : definition.getDependencies().getFlatDependencies()) {
            Map<String, APIDefinition> profileVersions = profiles.get(dependency.getKey().getID());
            if(profileVersions != null) {
                for(APIDefinition bDefinition : profileVersions.values()) {
                    if(dependency.satisfy(bDefinition)) {
                        parentProfiles.add(bDefinition);
                    }
                }
            }
        }

        return parentProfiles;
    }

    /**
     * Reads the main manifest attributes. Any failure returns null, which makes the constructor
     * skip the jar. Failures include a missing file, a jar without a manifest, a missing API-Type,
     * or an API-Type that is not an APIType constant. API-Specification-Version and
     * API-Dependencies may be absent.
     */
    private APIDefinition fromJar(File apisFolder, String jarName) {

        JarFile jarFile = null;
        try {
            // The inner try closes the jar in finally before the outer catch turns any throwable
            // into null.
            try {
                jarFile = new JarFile(new File(apisFolder, jarName));
                Manifest manifest = jarFile.getManifest();
                Attributes attributes = manifest.getMainAttributes();
                String id = normalizeApiString(attributes.getValue("API"));
                String name = normalizeApiString(attributes.getValue("API-Name"));
                APIType type = APIType.valueOf(normalizeApiString(attributes.getValue("API-Type")));
                String version = normalizeApiString(attributes.getValue("API-Specification-Version"));
                String dependencies = normalizeApiString(attributes.getValue("API-Dependencies"));

                return (id != null && name != null && type != null)? new APIDefinition(new APIKey(id, version), name, type, dependencies, jarName) : null;
            } finally {
                if(jarFile != null)
                    jarFile.close();
            }
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Blank attribute values become null, so an empty attribute counts as missing in the checks in
     * fromJar.
     */
    private String normalizeApiString(String text) {
        if(text != null) {
            text = text.trim();
            if(text.length() == 0)
                text = null;
        }
        return text;
    }
}
