/*
 * Builds a display label for one item from a nested map, taking the lookup path and optional
 * filters from a field configuration map. The path is read from fields under the identifier, then
 * resolved in page through MapUtil's dotted paths. A list value becomes its elements joined by ",
 * ", a string is used as is, and anything else gives "". If fields has an entry named identifier
 * plus "Filters", its filters run in list order on a non-empty value, each passing a String or a
 * Date to the next.
 */
package com.bradabex.ttb.codebase.util;

import com.bradabex.ttb.codebase.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedFieldUtils {

    public static String getLabelForItem(Map<String, Object> page, Map <String, Object> fields, String labelIdentifyier)
    {
        // A missing entry gives a null path, and getByPath then returns null, so the label stays
        // empty. A non-String entry throws ClassCastException in getStringByPath.
        String pathToValue = MapUtil.getStringByPath(fields, labelIdentifyier);
        Object queryResult = MapUtil.getByPath(page, pathToValue);
        String resultString = "";

        // Example: a list ["A", "B", 3] gives "A, B, 3"; each element is turned into text with
        // toString.
        if(queryResult instanceof ArrayList){
            ArrayList values = (ArrayList)queryResult;
            for(int j=0; j<values.size(); j++){
                if(j>0){
                    resultString += ", ";
                }
                resultString += values.get(j).toString();
            }
        }
        else if(queryResult instanceof String){
            resultString = (String)queryResult;
        }

        // Example: identifier "subtitle" reads its filters from "subtitleFilters".
        String filtersKey = labelIdentifyier+"Filters";
        if(fields.containsKey(filtersKey)){
            // we got to process the result: load and apply the filter
            ArrayList<Map<String,String>> filterList = (ArrayList<Map<String,String>>) MapUtil.getByPath(fields, filtersKey);
            // filters may turn the value into a Date and back into a String
            Object result = resultString;
            // An empty value skips every filter and stays empty.
            if(!resultString.equals("")) {
                for (int i = 0; i < filterList.size(); i++) {
                    Map<String,String> thisFilter = filterList.get(i);
                    // Each filter is a map with a type; a type that matches no branch is ignored,
                    // and a missing type throws here.
                    String type = thisFilter.get("type");
                    if (type.equalsIgnoreCase("regexReplace")) {
                        String search = thisFilter.get("search");
                        String replace = thisFilter.get("replace");
                        // search is a regular expression and replace a replacement string, where
                        // $1 refers to the first group.
                        result = result.toString().replaceAll(search, replace);
                    } else if (type.equalsIgnoreCase("stringToDate")) {
                        // androidFormat, when present, takes priority over format.
                        String format = (thisFilter.containsKey("androidFormat")) ? thisFilter.get("androidFormat") : thisFilter.get("format");
                        // The pattern is applied in the device's default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat(format);

                        try {
                            // If parsing fails, result stays a String, which dateToString keeps.
                            result = sdf.parse(result.toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equalsIgnoreCase("dateToString")) {
                        String format = (thisFilter.containsKey("androidFormat")) ? thisFilter.get("androidFormat") : thisFilter.get("format");
                        SimpleDateFormat sdf = new SimpleDateFormat(format);

                        // A value that stringToDate could not parse stays as it is.
                        if (result instanceof Date) {
                            result = sdf.format((Date) result);
                        }
                    }
                    else if(type.equalsIgnoreCase("translateRegexReplace")){
                        String search = thisFilter.get("search");

                        // Matches are found on the unchanged value, while every occurrence of each
                        // matched text is replaced in this copy, so inserted translations are not
                        // matched again.
                        String translated = result.toString();
                        Pattern pattern = Pattern.compile(search);
                        Matcher match = pattern.matcher(result.toString());
                        while(match.find()){
                            String group = result.toString().substring(match.start(), match.end());
                            String translation = AppConfig.getInstance().getTranslatedText(group);
                            if(group != null && translation != null)
                                translated = translated.replace(group, translation);
                        }
                        result = translated;
                    }
                }
            }

            // A Date left by stringToDate with no dateToString after it comes out in
            // Date.toString() form.
            resultString = result.toString();
        }
        return resultString;
    }
}
