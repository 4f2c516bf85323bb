/*
 * Removes script and link markup from text, and walks an object's public getters to clean its
 * String properties in place. sanitizeObj picks no-argument "get" methods declared in console
 * packages and skips primitive return types. String values go through stripString and, when
 * changed, are written back through the matching String setter; other values are cleaned
 * recursively. stripString reapplies the enabled pattern lists until a full pass changes nothing,
 * and the NoScriptFilter and NoLinkFilter annotations on a getter switch off the matching list.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.infrastructure.AppLogger;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class InputFilter {
    /**
     * Pairs a regex with java.util.regex.Pattern flag bits (the pattern field holds flags, not a
     * compiled Pattern); it is compiled again on every use.
     */
    static class FilterPattern{
        public String regex;
        public int pattern;

        public FilterPattern(String regex, int pattern){
            this.regex = regex;
            this.pattern = pattern;
        }
    }
    // Getter return types that are never sanitized.
    static Class[] basicTypes = new Class[]{int.class, long.class, double.class, float.class, short.class, boolean.class};

    // The script and link patterns are kept apart so that each kind of filtering can be switched off separately.
    static List<FilterPattern> scriptFilterPatterns = new LinkedList<FilterPattern>();
    static{
        scriptFilterPatterns.add(new FilterPattern("<script>(.*?)</script>",
                Pattern.CASE_INSENSITIVE));
        scriptFilterPatterns.add(new FilterPattern("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        scriptFilterPatterns.add(new FilterPattern("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        scriptFilterPatterns.add(new FilterPattern("</script>", Pattern.CASE_INSENSITIVE));
        // Catches opening tags with attributes, such as "<script type=x>", which the whole-block
        // pattern above misses when no closing tag follows.
        scriptFilterPatterns.add(new FilterPattern("<script(.*?)>",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        scriptFilterPatterns.add(new FilterPattern("eval\\((.*?)\\)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        scriptFilterPatterns.add(new FilterPattern("expression\\((.*?)\\)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        scriptFilterPatterns.add(new FilterPattern("javascript:",Pattern.CASE_INSENSITIVE));
        scriptFilterPatterns.add(new FilterPattern("vbscript:", Pattern.CASE_INSENSITIVE));
        // Removes only the event-handler attribute name and its equals sign, so "onclick = run()"
        // becomes " run()".
        scriptFilterPatterns.add(new FilterPattern("\\bon\\w+\\s*=",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
    }

    static List<FilterPattern> linkFilterPatterns = new LinkedList<FilterPattern>();
    static{
        linkFilterPatterns.add(new FilterPattern("<link\\s+(.*?)/>",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
        // Removes everything from "<a " through "</a>", including the visible link text.
        linkFilterPatterns.add(new FilterPattern("<a\\s.*?href=(.*?)</a>",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
    }

    static final String PACKAGE_NAME_PRIX = "com.intel.console";

    /**
     * Null and empty input is returned as is. Every pattern consumes at least one character, so
     * each changing pass shortens the string and the loop ends. Repeating matters because removal
     * can join fragments: "<scr<script>ipt>" loses its inner tag and becomes "<script>", which the
     * next pass removes.
     */
    public static String stripString(String dirtyStr, Boolean needScriptFilter, Boolean needLinkFilter){
        if( dirtyStr == null || dirtyStr.isEmpty() )
        {
            return dirtyStr;
        }
        String previousStr;
        do {
            previousStr = dirtyStr;
            if (needScriptFilter) {
                for (FilterPattern filter : scriptFilterPatterns) {
                    Pattern scriptPattern = Pattern.compile(filter.regex, filter.pattern);
                    dirtyStr = scriptPattern.matcher(dirtyStr).replaceAll("");
                }
            }

            if(needLinkFilter){
                for (FilterPattern filter : linkFilterPatterns) {
                    Pattern scriptPattern = Pattern.compile(filter.regex, filter.pattern);
                    dirtyStr = scriptPattern.matcher(dirtyStr).replaceAll("");
                }
            }
        } while (!dirtyStr.equals(previousStr));
        return dirtyStr;
    }

    public static void sanitizeObj(Object obj){
        if(obj == null)
            return;
        // only getters declared in the "com.intel.console" packages are processed, because otherwise
        // it may process many other base classes.
        Method[] methods = obj.getClass().getMethods();
        for(Method method : methods)
        {
            // A missing annotation means that filter stays on; a getter carrying both annotations
            // has nothing to do and is skipped below.
            Boolean needScriptFilter = method.getAnnotation(NoScriptFilter.class) == null;
            Boolean needLinkFilter = method.getAnnotation(NoLinkFilter.class) == null;

            if(method.getParameterCount() != 0 || !method.getName().startsWith("get") ||
                    (!needScriptFilter && !needLinkFilter))
                continue;

            // Getters inherited from platform classes, such as getClass from java.lang.Object,
            // fail this check and are never invoked.
            String packageName = method.getDeclaringClass().getPackage().getName();
            // skip getters declared outside the console packages
            if(packageName != null && !packageName.startsWith(PACKAGE_NAME_PRIX))
                continue;

            // don't process basic types
            boolean isBasicType = false;
            Class returnType = method.getReturnType();
            for(Class cls : basicTypes)
            {
                if(cls.equals(returnType))
                {
                    isBasicType = true;
                    break;
                }
            }
            if(isBasicType)
                continue;


            try {
                // A null value reaches the recursive call, which returns at once. Wrapper values
                // such as Integer also recurse, but their getters are declared in java.lang and
                // are skipped.
                Object fieldValue = method.invoke(obj, (Object[]) null);
                // if it is a string, try sanitize it.
                if (fieldValue instanceof String) {
                    String cleanStr = stripString((String) fieldValue, needScriptFilter, needLinkFilter);
                    if (!fieldValue.equals(cleanStr)) {
                        // The setter name comes from the getter name, so "getTitle" leads to
                        // "setTitle", which must take exactly one String parameter.
                        String setName = "set" + method.getName().substring(3);
                        Method setter = obj.getClass().getMethod(setName, new Class[]{String.class});
                        setter.invoke(obj, cleanStr);
                    }
                } else {
                    // else, it should be an object, and we need to sanitize it recursively.
                    sanitizeObj(fieldValue);
                }
            } catch(Exception ex){
                // A failing getter, or a missing or failing setter, is logged, and the loop moves
                // on to the remaining getters.
                AppLogger.error("Exception happened in sanitizeObj ", ex);
            }
        }
    }
}
