package com.sun.schema_validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that validates a deployment descriptor against a schema and counts elements. It can
 * downgrade validation errors to notices inside deployment-extension elements whose namespace is
 * not recognized and whose mustUnderstand is not "true".
 */
public class ValidationTest extends DefaultHandler {

    static final String JAXP_SCHEMA_LANGUAGE =
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    static final String W3C_XML_SCHEMA =
	    "http://www.w3.org/2001/XMLSchema";
    
    static final String SCHEMA_LOCATION = 
        "http://java.sun.com/xml/jaxp/properties/schemaSource";
    
    static final String APACHE_SCHEMA_LOCATION = 
        "http://apache.org/xml/properties/schema/external-schemaLocation";

    static final String J2EE_SCHEMA_NAMESPACE =
        "http://java.sun.com/xml/ns/j2ee";

    static final String EXTENSION_ELEMENT = "deployment-extension";

    static final String XML_HELPER_URL = 
        "http://www.w3.org/2001/xml.xsd";
    
    static final String EXTENSION_NAMESPACE = "namespace";
    
    static final String MUST_UNDERSTAND = "mustUnderstand";

    private Hashtable tags;

    private Hashtable extension_occurance;

    private List recognized_namespaces;

    /**
     * These fields are static so the nested error handler can read them. They hold one parse's
     * state, so only one parse should run at a time.
     */
    static Stack must_validate;

    static String last_element;

    static String current_dir;

    /**
     * Redirects the xml.xsd helper schema to the local copy that lies in the
     * directory of the schema.
     */
     
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
   
        System.err.println("System id:" + systemId+"\n");
        System.err.flush();

        // The match is by suffix, so any system id ending in the W3C xml.xsd URL is served from
        // current_dir + "/xml.xsd".
        if ( systemId.endsWith(ValidationTest.XML_HELPER_URL) ) {
            String newSystemId = (current_dir+"/xml.xsd");

            System.err.println("changing to local copy: "+ newSystemId );
            return new InputSource(newSystemId);
        } else {
            return super.resolveEntity(publicId,systemId);
        }
    }

    static int char_occurs;
    static int whitespace_occurs;
    
    
    static boolean ext_validation;

    public void startDocument() throws SAXException {
        tags = new Hashtable();    
        extension_occurance = new Hashtable();
        recognized_namespaces = Collections.synchronizedList(new ArrayList());

        //We recognize only the J2EE namespace
        recognized_namespaces.add(J2EE_SCHEMA_NAMESPACE);
    
        //stack which takes care of mustUnderstand validations
        must_validate = new Stack();
        //push the default values of validation to be turned on
        must_validate.push(new Boolean(true));
        ext_validation =  true;  
    }

    public void endElement(String uri, String localName, 
                                  String qName) throws SAXException {
        // Leaving an extension element pops the entry its start pushed, so validation resumes
        // as it was before the extension.
        if ( (localName.equals(ValidationTest.EXTENSION_ELEMENT)) && 
             (uri.equals(ValidationTest.J2EE_SCHEMA_NAMESPACE))
             ) {
            must_validate.pop();
        }  
    }



    public void startElement(String uri, String localName, 
                             String qName, Attributes atts) throws SAXException {

        // The character and whitespace counters restart at each element start, so they cover only
        // text since the last start tag.
        char_occurs = 0;
        whitespace_occurs = 0;
        
        /* relevant to error handler */
        last_element = qName; 

        Object occurance = tags.get(qName);
        
        // Counts occurrences per qualified name. The first occurrence stores 1, and the third
        // stores 3.
        if (occurance == null) {
            tags.put(qName, new Integer(1));
        } else {
            int occur = ((Integer) occurance).intValue();
            occur++;
            tags.put(qName, new Integer(occur));
        }
        
        if ( (localName.equals(ValidationTest.EXTENSION_ELEMENT)) && 
             (uri.equals(ValidationTest.J2EE_SCHEMA_NAMESPACE))
             ) {
            // Validation stays on if the extension's namespace is recognized or mustUnderstand is
            // exactly "true". Any other value, or none, turns it off until the matching end tag.
            String namespace = atts.getValue(ValidationTest.EXTENSION_NAMESPACE);
            String mustunderstand = atts.getValue(ValidationTest.MUST_UNDERSTAND);
            System.out.println("Namespace:" +  namespace);
            System.out.println("mustUnderstand:" +  mustunderstand);
            
            /* check if we recognize the namespace */           
            if ( (recognized_namespaces.contains(namespace))) {  
                must_validate.push(new Boolean(true));
            } else {
                /* check the mustUnderstand element*/
                if ("true".equals(mustunderstand)) {
                    must_validate.push(new Boolean(true));
                } else {
                    must_validate.push(new Boolean(false));
                    System.out.println("Turning of validation!" );
                }
                
            }
        }
    }
    
    public void characters(char buf [], int offset, int len) throws SAXException {
        char_occurs ++;
    }

    public void ignorableWhitespace(char buf [], int offset, int len) throws SAXException {
        whitespace_occurs++;
    }

    public void endDocument() throws SAXException {
       
        Enumeration iter = tags.keys();
        
        while (iter.hasMoreElements()) {
            String tagname = (String) iter.nextElement();
            int tag_occurance = ((Integer) tags.get(tagname)).intValue();
            System.out.println("Tag " + tagname + " occurs " + tag_occurance + " times");
        }
        
    }
    
    /**
     * Get the values of schema location depending on the users input, either 
     * reading an apache style or a jaxp style property file. The property file
     * is named by the "properties" system property.
     *
     * NOTE: the schema location input url does not interface with the system 
     * url, therefore the {@link #resolveEntity(String, String) resolveEntity()}
     * convenience method is used to resolve the xml.xsd along the path of the
     * file.
     *
     * @return the schema location, or null if the property file can not be read
     */
    private static String getSchemaLocation(boolean apache){
        Properties props = new Properties();
        String prop_file = System.getProperty("properties");
        
        String location;

        // Any failure, including an unset "properties" system property or a missing file or key,
        // returns null. main then exits with status 1.
        try (FileInputStream in = new FileInputStream(prop_file)) {
        props.load(in);
        if (apache){
            location = props.getProperty("schemaLocation");
        } else{
            location = props.getProperty("schemaSource");
        }
        return location;
        } catch(Exception e){
            return null;
        }       
    }
    
    /**
     * This turns a path into a file URL with forward slashes and a leading '/'. For example, on
     * Windows, C:\a\b.xml becomes "file:/C:/a/b.xml".
     */
    private static String convertToFileURL(String filename) {	
	String path = new File(filename).getAbsolutePath();
	if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
	}
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return "file:" + path;
    }

   

    /**
     * Returns the directory of the schema at location as a URL, resolved against the descriptor
     * as the parser resolves it.
     */
    private static String schemaDirectory(String filename, String location) throws IOException {
        String url = new URL(new URL(convertToFileURL(filename)), location).toString();
        return url.substring(0, url.lastIndexOf("/"));
    }

    private static void usage() {
	System.err.println("Usage: ValidationTest [-a] <filename>");
        System.err.println("       -a = use apache SchemaLocation settings");
	System.exit(1);
    }

    public static void main(String argv[]) {

	String filename = null;
	boolean validation = true;
        int jaxp =  0;
        boolean apache = false;

	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equals("-a")) {
		apache = true;
	    }
	    else if (argv[i].equals("-d")) {
		jaxp = 1;
	    }
	    else { 
		filename = argv[i];
	        // The filename must be the last argument. Anything after it prints usage and exits.
	        if (i != argv.length - 1) {
		    usage();
	        }
	    }
	}

	if (filename == null) {
	    usage();
	}

        String sourceLocation = getSchemaLocation(apache);
        if (sourceLocation == null){
            System.err.println("Property File can not be read");
            System.exit(1);
        }

        System.err.println("Schema Location: " + sourceLocation + "\n");

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(validation);
        factory.setNamespaceAware(true);
        XMLReader reader = null;
        SAXParser parser = null;

        ValidationTest ddh = new ValidationTest();

        try {
            parser = factory.newSAXParser();
            // The schema language is set before schemaSource. JAXP rejects a schemaSource set
            // without it.
            parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            if( apache ){
                System.err.println("Using apache external-schemaLocation setting:\n");
                reader = parser.getXMLReader();
                reader.setProperty(APACHE_SCHEMA_LOCATION, sourceLocation);
                current_dir = schemaDirectory(filename, sourceLocation.substring(sourceLocation.lastIndexOf(" ") + 1));
                System.err.println("Location of Schema is: " + reader.getProperty(APACHE_SCHEMA_LOCATION) + "\n");
                
            } else {
                System.err.println("Using JAXP schemaSource setting:\n");
                parser.setProperty(SCHEMA_LOCATION, sourceLocation);
                //extract directory where schema is and add it to the current_dir
                current_dir = schemaDirectory(filename, sourceLocation);
                System.err.println("Location of Schema is: "
                                   + parser.getProperty(SCHEMA_LOCATION) + "\n");
                System.err.println("Location of Header is : "
                                   + current_dir + "\n");
                
                reader = parser.getXMLReader();
            }
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
		
        // The resolver must be this handler so the xml.xsd redirect takes effect during schema
        // loading.
        reader.setEntityResolver(ddh);
        reader.setContentHandler(ddh);
        reader.setErrorHandler(new MyErrorHandler(System.err));
		
        try {
            
            reader.parse(convertToFileURL(filename));
        } catch (SAXException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }
        
    }

    
    private static class MyErrorHandler implements ErrorHandler {

	private PrintStream out;

        /**
	 * Constructor
	 * @param out output stream
	 */
	MyErrorHandler(PrintStream out) {
	    this.out = out;
	}

	/**
	 * Returns a string describing parse exception details
	 */
	private String getParseExceptionInfo(SAXParseException spe) {
	    String systemId = spe.getSystemId();
	    if (systemId == null) {
		systemId = "null";
	    }
	    // The report gives the system id, or "null" if absent, with the line number and parser
	    // message.
	    String info = "URI=" + systemId + " \nLine=" +
		spe.getLineNumber() + ": " + spe.getMessage() + "\n";
	    return info;
	}

	public void warning(SAXParseException spe) throws SAXException {
	    out.println("Warning: " + getParseExceptionInfo(spe));
	}

	public void error(SAXParseException spe) throws SAXException {
            // The error handler reads the top of the stack that startElement and endElement keep.
            // A false top means the error is printed as ignored rather than reported. In both
            // cases the error never stops the parse.
            ext_validation = (((Boolean)must_validate.peek()).booleanValue());
            
            if (ext_validation) {       
                String message = "Error after " + last_element + ": " +
		    getParseExceptionInfo(spe);
                System.out.println(message);
            } else {
                String message = "IGNORING Error after " + last_element + ": " +
		    getParseExceptionInfo(spe);
                System.out.println(message);
            }           
	}

	public void fatalError(SAXParseException spe) throws SAXException {
	    String message = "Fatal Error: " + getParseExceptionInfo(spe);
	    // Throwing ends the parse. main catches this as a SAXException, prints its message and exits 1.
	    throw new SAXException(message);
	}

    } // class MyErrorHandler
} // class ValidationTest
