/*
 * Declares the storage operations a koala source must supply, and implements once for all sources
 * the naming convention type.id.koala that ties a stored koala to its type. The final helpers all
 * build on isValidKoalaFullName, which splits a name at its first and last dots and checks both
 * parts. They also rely on isValidKoalaType, which asks the subclass's availableKoalaTypes on
 * every call. Subclasses use them to reject bad names before touching storage, and callers use
 * toKoalaFullName and the extract methods to move between names and their parts.
 */
package com.peltalor.tf.core;

import java.util.Arrays;

/**
 * Abstract source of koalas: creating, loading, saving and deleting them,
 * plus helpers for the koala full name convention.
 * 
 */
public abstract class KoalaDataSource {

    /**
     * Obtain the valid Koala Types that are available to 
     * create the {@link #create(String)} method. It is expected that at least
     * one is returned. 
     * 
     * @return All valid Koala Types
     */
    public abstract String[] availableKoalaTypes();

    /**
     * Create a new {@link KoalaComponent} of the given Koala Type.
     * 
     * @param koalaType A String representing type of Koala that is desired.
     * @return The recently created KoalaComopnent
     * @throws IllegalArgumentException if the given type is invalid.
     */
    public abstract KoalaComponent create(String koalaType);

    /**
     * Given a {@link KoalaComponent} return the appropriate koala type string. 
     * 
     * @param kc the component
     * @return the koala type of the component
     */
    public abstract String toKoalaType(KoalaComponent kc);

    /**
     * Obtain the existing Koala File Names that are available to 
     * create the {@link #load(String)} method.
     * 
     * @return  All valid Koala File Names
     */
    public abstract String[] availableKoalaFullNames();

    /**
     * Create a new {@link KoalaComponent} that is already populated with data.
     * 
     * @param koalaFullName A String representing a valid file that contains data.
     * @return The recently created KoalaComponent
     * @throws IllegalArgumentException if the koalaFullName is invalid.
     * @throws RuntimeException when an unrecoverable error happens.
     */
    public abstract KoalaComponent load(String koalaFullName);

    /**
     * Save the component to a given file name
     * @param component the component whose data is saved
     * @param koalaFullName the target koala full name
     */
    public abstract void save(KoalaComponent component, String koalaFullName);

    /**
     * Delete a given KoalaFullName file
     * @param koalaFullName String a valid KoalaFullName that may not exist.
     * @return true if the file was deleted, false otherwise
     */
    public abstract boolean delete(String koalaFullName);



    //--------------------------------------------------------------------------------
    // Filesystem Utils
    //--------------------------------------------------------------------------------

    /**
     * Extract the KoalaType from provided koalaFullName
     * @param koalaFullName A valid koalaFullName string.
     * @return The extracted koalaType
     * @throws IllegalArgumentException when the filename string is invalid 
     */
    public final String extractKoalaType(String koalaFullName)
    throws IllegalArgumentException {
        // Validates first, so indexOf below always finds a dot after a non-empty type and invalid
        // names never reach substring.
        if( !isValidKoalaFullName( koalaFullName ) ){
            throw new IllegalArgumentException("invalid koala full name: '"+koalaFullName+"'");
        }
        int firstDot = koalaFullName.indexOf('.');
        // The type ends at the first dot: for AAA.a.1.koala this returns AAA. A type that itself
        // contains a dot cannot be read back, since its name splits at that dot and the shorter
        // prefix is not a listed type.
        return koalaFullName.substring(0,firstDot);
    }

    /**
     * Extract the Koala Id from provided koalaFullName
     * @param koalaFullName A valid koalaFullName String.
     * @return The extracted Koala Id
     * @throws IllegalArgumentException when the filename string is invalid 
     */
    public final String extractKoalaId(String koalaFullName) throws IllegalArgumentException {
        if( !isValidKoalaFullName( koalaFullName )){
            throw new IllegalArgumentException("invalid koala full name: '"+koalaFullName+"'");
        }
        int firstDot = koalaFullName.indexOf('.');
        int lastDot = koalaFullName.lastIndexOf('.');
        // The id lies between the first dot and the dot before koala, so dots inside it are kept:
        // AAA.a.1.koala gives a.1.
        return koalaFullName.substring(firstDot+1, lastDot);
    }

    /**
     * Given a koalaType and koalaId convert to a koalaFullName
     * @param koalaType A valid Koala Type
     * @param koalaId A valid Koala Id
     * @return The resulting koalaFullName
     * @throws IllegalArgumentException When an invalid koalaType or koalaId is given.  
     */
    public final String toKoalaFullName(String koalaType, String koalaId) throws IllegalArgumentException {

        // Checking both parts means the result passes isValidKoalaFullName whenever the type has
        // no dot, and extractKoalaType and extractKoalaId then recover the two inputs.
        if(!isValidKoalaType(koalaType)){
            throw new IllegalArgumentException("invalid koala type '"+koalaType+"'");
        }
        if(!isValidKoalaId(koalaId)){
            throw new IllegalArgumentException("invalid koala id '"+koalaId+"'");
        }
        return koalaType+"."+koalaId+".koala";
    }

    /**
     * Check validity of provided koalaFullName String, very useful to provide basic 
     * security check regarding the koalaFullName naming convention.
     * @param koalaFullName the name to check
     * @return boolean whether or not the string is a valid koalaFullName
     */
    public final boolean isValidKoalaFullName(String koalaFullName){

        // A null name throws NullPointerException here rather than returning false. Because the
        // name ends with .koala, lastDot is always the dot of that suffix.
        if (!koalaFullName.endsWith(".koala")) { return false; } // Check extension
        int firstDot = koalaFullName.indexOf('.');
        int lastDot  = koalaFullName.lastIndexOf('.');
        if (firstDot == -1) { return false; }           // Should have at least 1 dot
        if (lastDot  == -1) { return false;}            // Should have at least 2 dots
        // Equal indexes mean the only dot is the suffix's, as in AAA.koala.
        if (lastDot  == firstDot) { return false; }     // Should have at least 2 dots
        if (firstDot == 0) { return false;}             // Should have a koalaType
        // Adjacent dots, as in AAA..koala with the first at 3 and the last at 4, leave an empty
        // id.
        if (lastDot - firstDot == 1) { return false; }  // Should have a koalaId

        String kType = koalaFullName.substring(0,firstDot);
        String kId   = koalaFullName.substring(firstDot+1,lastDot);

        // The type must be listed by availableKoalaTypes, so a name whose type has been removed
        // from the source becomes invalid.
        if( !isValidKoalaType(kType) ) { return false; }
        if( !isValidKoalaId(kId) ) { return false; }

        return true;
    }

    /**
     * Checks that koalaId is non-empty, at most 32 characters long and
     * contains none of the characters / \ : | = ? " [ ] , ^
     * 
     * @param koalaId a String representing the koalaId
     * @return true when koalaId is valid, false otherwise.
     */
    public final boolean isValidKoalaId(String koalaId){

        // Null and empty ids are rejected; the limit counts chars, so 32 is allowed and 33 is not.
        if(koalaId == null) { return false; }
        if(koalaId.length() == 0) {return false;}
        if(koalaId.length() > 32) {return false;}
        // Dots and spaces are not in this set, so ids such as a.1 or my test are accepted.
        if (koalaId.indexOf('/') != -1)  { return false;}
        if (koalaId.indexOf('\\') != -1) { return false; }
        if (koalaId.indexOf(':') != -1)  { return false; }
        if (koalaId.indexOf('|') != -1)  { return false; }
        if (koalaId.indexOf('=') != -1)  { return false; }
        if (koalaId.indexOf('?') != -1)  { return false; }
        if (koalaId.indexOf('"') != -1)  { return false; }
        if (koalaId.indexOf('[') != -1)  { return false; }
        if (koalaId.indexOf(']') != -1)  { return false; }
        if (koalaId.indexOf(',') != -1)  { return false; }
        if (koalaId.indexOf('^') != -1)  { return false; }
        return true;
    }

    /**
     * Utility method, it obtains the currently available Koala Types and verifies
     * that the parameter <code>koalaType</code> matches one of the available 
     * names.
     * 
     * @param koalaType The koala type to verify
     * @return true if a matching Koala Type exists, false otherwise.
     */
    public final boolean isValidKoalaType(String koalaType){
        // Asks the subclass on each call, so a change in its types is seen at once; matching uses
        // equals, so it is exact and case-sensitive, and null is valid only if the returned array
        // holds null.
        String koalaTypes[] = availableKoalaTypes();
        return Arrays.asList(koalaTypes).contains(koalaType);
    }

}
