/*
 * Keeps koalas as XML files under a testcases subdirectory of a given directory. It turns koala
 * types into KoalaComponent instances through a properties mapping from type to class name. The
 * constructor reads that mapping once, preferring a properties file in the directory and falling
 * back to the classpath, and fills two maps that must stay one-to-one. create instantiates a
 * component by reflection, and load first creates an empty component of the type named in the file
 * name, then fills it with the object XStream reads from the file. save writes component.get()
 * back as XML, and names are checked against the base class's full-name rules before any file is
 * touched.
 */
package com.peltalor.tf.core;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A <code>KoalaDataSource</code> that keeps each koala as an XStream XML file
 * inside a "testcases" directory. The mapping from koala type to
 * KoalaComponent class name is read from a properties file.
 */
public class DirectoryKoalaDataSource extends KoalaDataSource {
    public final String TEST_DIR = "testcases";
    public final String PROPS_FILENAME = "testcomponents.properties";
    /**
     * Always dir/testcases, even when dir does not exist yet; save creates it on demand, while
     * listing treats its absence as no koalas and load treats it as an error.
     */
    private final File testcasesDirectory;
    /**
     * Raw type-to-class-name mapping; its keys are the available koala types and create reads
     * class names from it.
     */
    private final Properties properties = new Properties();
    private final HashMap<String,String> koalaType2className = new HashMap<String,String>();
    /**
     * Reverse of koalaType2className, used by toKoalaType; loadProperties rejects mappings where
     * two types share a class, so this lookup is unambiguous.
     */
    private final HashMap<String,String> className2koalaType = new HashMap<String,String>();


    public DirectoryKoalaDataSource(File dir) {
        if( dir == null ){
            throw new NullPointerException("The directory is null");
        }
        testcasesDirectory = new File(dir, TEST_DIR);
        File propFile = null;
        // When dir is missing, propFile stays null and the classpath copy is used instead.
        if(dir.exists()){
            propFile = new File(dir, PROPS_FILENAME);
        }

        try {
            if(propFile != null && propFile.exists()){
                loadProperties(new FileInputStream(propFile));
            } else {
                // Fall back to the properties file on the classpath
                InputStream in = DirectoryKoalaDataSource.class.getClassLoader().getResourceAsStream(PROPS_FILENAME);
                // getResourceAsStream returns null when the resource is absent, so a missing
                // mapping fails here at construction rather than later as an empty type list.
                if(in == null) {
                    throw new RuntimeException("Unable to find file:"+PROPS_FILENAME);
                }
                loadProperties(in);
            }
        } catch (IOException e) {
            // Keeps the IOException as the cause so the constructor needs no checked exception.
            RuntimeException re = new RuntimeException("Problems loading up property file");
            re.initCause(e);
            throw re;
        }
    }

    public void loadProperties(InputStream in ) throws IOException {
        // Properties.load adds to whatever is already held, so calling this again merges mappings
        // into both maps rather than replacing them.
        properties.load(in);
        if(properties.size() == 0) {
            throw new RuntimeException("No Mapping 'short name --> KoalaComponent's classname' provided.");
        }

        String[] keys = properties.keySet().toArray(new String[0]);
        for(int i=0; i<keys.length; i++){
            koalaType2className.put(keys[i], properties.getProperty(keys[i]));
            className2koalaType.put(properties.getProperty(keys[i]), keys[i]);
        }

        // Duplicate class names collapse in the reverse map: with A=x.Foo and B=x.Foo,
        // koalaType2className has 2 entries but className2koalaType has 1, so this throws.
        if(koalaType2className.size() != className2koalaType.size()){
            throw new RuntimeException("Mismatch in mapping ");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] availableKoalaTypes(){
        // Order follows the Properties key set, which is unspecified, so callers get the types in
        // no particular order.
        return properties.keySet().toArray(new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KoalaComponent create(String koalaType) {
        if(!isValidKoalaType(koalaType)){
            throw new IllegalArgumentException("invalid koala type:"+koalaType);
        }

        try {
            String className = properties.getProperty(koalaType);
            // The one-argument Class.forName uses this class's loader, so the mapped class must be
            // visible from it; newInstance needs an accessible no-argument constructor.
            Class clazz = Class.forName(className);
            Object obj = clazz.newInstance();
            // A mapped class that is not a KoalaComponent passes reflection but fails at this cast
            // with a ClassCastException, which the catches below do not wrap.
            return (KoalaComponent)obj;

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(NoClassDefFoundError e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toKoalaType(KoalaComponent kc) {
        // Looks up the exact runtime class name, so a subclass of a mapped class, or any unmapped
        // class, yields null.
        return className2koalaType.get(kc.getClass().getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] availableKoalaFullNames() {
        if(!testcasesDirectory.exists()){
            return new String[0];
        }
        ArrayList<String> list = new ArrayList<String>();
        // Only names that pass isValidKoalaFullName are kept, so stray files and files whose type
        // is no longer in the mapping are hidden.
        String[] filenames = testcasesDirectory.list();
        for(int i=0; i<filenames.length; i++){
            if(isValidKoalaFullName(filenames[i])){
                list.add(filenames[i]);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KoalaComponent load(String koalaFullName){
        if(!testcasesDirectory.exists()){
            throw new RuntimeException("The test cases directory does not exist");
        }
        // extractKoalaType rejects malformed names with IllegalArgumentException and create
        // rejects unknown types, both before any file is opened.
        String koalaType = extractKoalaType(koalaFullName);
        KoalaComponent kc = create(koalaType);

        try {
            FileInputStream fis = new FileInputStream(new File(testcasesDirectory, koalaFullName) );
            XStream xstream = new XStream(new DomDriver());
            XStream.setupDefaultSecurity(xstream);
            // Permits deserialising the framework's own packages, java.awt.Color and the package
            // of the component's class; the regex strips the last dotted segment, so a.b.MyTest
            // gives a.b.**.
            xstream.allowTypesByWildcard(new String[] {"com.peltalor.**", "java.awt.Color",
                    kc.getClass().getName().replaceAll("\\.[^.]*$", "") + ".**"});
            Object data = xstream.fromXML(fis);
            fis.close();
            // The component is created before reading so its class can widen the allowed types;
            // set receives whatever object the XML holds.
            kc.set(data);
            return kc;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(KoalaComponent component, String koalaFullName){

        if(!isValidKoalaFullName(koalaFullName)){
            throw new IllegalArgumentException("invalid koala full name:"+koalaFullName);
        }
        try {
            if(!testcasesDirectory.exists()){
                testcasesDirectory.mkdirs();
            }
            XStream xstream = new XStream(new DomDriver());
            // Writes UTF-8 and overwrites any existing file of that name; XStream's type
            // permissions apply to reading, so none are set for writing.
            FileWriter tc = new FileWriter(new File(testcasesDirectory, koalaFullName), StandardCharsets.UTF_8);
            String xml = xstream.toXML( component.get() );
            tc.write( xml );
            tc.flush();
            tc.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(String koalaFullName){

        if(!isValidKoalaFullName(koalaFullName)){
            throw new IllegalArgumentException("invalid koala full name:"+koalaFullName);
        }
        // File.delete returns false when the file is absent or cannot be removed, so a valid name
        // with no file simply yields false.
        return (new File(testcasesDirectory, koalaFullName)).delete();
    }
}
