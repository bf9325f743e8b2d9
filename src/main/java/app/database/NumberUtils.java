package app.database;

import androidx.fragment.app.FragmentActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

/** Number format helper class */
public final class NumberUtils {

  /** Gets the converted value of feet and inches to metric height equivalent in centimeters (cm)*/
  public static float feetInchesToCm(int feet, int inches) {
    double heightValue   = 2.54 * (feet * 12 + inches);
    // round to one decimal place
    float  roundedValue = (float) ((long) (heightValue * 10.0 + 0.5) / 10.0);
    return roundedValue;
  }
  /**
   * Gets the converted value of metric height equivalent in centimeters (cm) to feet and inches
   * @return - height in feet (FT) and inches (IN)
   */
  public static HashMap<String, Integer> cmToFeetInches(int cmHeight) {
    HashMap<String, Integer> feetInches = new HashMap<>();
    int     feet     = (int) (cmHeight / 30.48);
    int     inches   = (int)((cmHeight % 30.48) / 2.54);

    feetInches.put("FT", feet);
    feetInches.put("IN", inches);
    return feetInches;
  }

  /**
   * Formats a ratio as a percentage, rounded down, and returns it as an integer.
   */
  public static int toPercentInt(double myPref) {                     
      int returnPref = 0;                                             
      NumberFormat formatter = NumberFormat.getPercentInstance(Locale.US);
      formatter.setRoundingMode(RoundingMode.FLOOR);           
      formatter.setParseIntegerOnly(true);                     
      returnPref = Integer.parseInt(formatter.format(myPref).replace("%",""));
      return returnPref;                                              
  }                                                                   

  public static double parseLocaleDouble(String value) {

    double parsedValue = -1.0;
    NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

    try {
      Number number = format.parse(value);
      parsedValue = number.doubleValue();
    }
    catch (Exception ignored) {}

    return parsedValue;
  }

  public static String formatNumber(FragmentActivity context, double value) {

    NumberFormat format = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
    return format.format(value);
  }

  public static String formatWithPattern(double value, String pattern) {

    DecimalFormat divFormatter = new DecimalFormat(pattern);
    RoundingMode rounding = RoundingMode.HALF_UP;
    divFormatter.setRoundingMode(rounding);

    return divFormatter.format(value);
  }

  /**
   * Converts a String to a float, accepting a comma or a dot as decimal separator. If that fails and the
   * device language is Arabic, the String is parsed with Arabic digits.
   *
   * @param value - The String that will be parsed to a float
   * @return An float. On exception a value of 0f will be returned.
   */
  public static float parseFloatSafe(String value) {
    float parsedFloat;
    try {
      parsedFloat = Float.parseFloat(value.replace(",", "."));
    } catch (NumberFormatException e) {
      parsedFloat = 0f;
      Locale currentLocale = Locale.getDefault();
      String currentLang = currentLocale.getLanguage();
      if (currentLang.equals("ar")) {
        NumberFormat nFormatter;
        Locale.Builder myBuilder = new Locale.Builder();
        Locale localeDotComma = myBuilder
                .setLanguage("ar")
                .setExtension('u', "nu-arab")
                .build();
        try {
          nFormatter = NumberFormat.getInstance(localeDotComma);
          Number parsedNum = nFormatter.parse(value);
          return parsedNum.floatValue();
        } catch (Exception ex) {
        }
      }
    }
    return parsedFloat;
  }

  /** Parses a String to a float. If it can't be parsed directly, Arabic locales
   * use a locale-sensitive `NumberFormat` (returning -1 on failure), other
   * locales replace commas with dots.
   */
  public static float parseFloatLocalized(String inString) {
    float floatValue = 0F;                                      
    boolean negativeHere = false;                               
    String valueTest = inString;
    try {
      Float.valueOf(inString);
    } catch (Exception nfe) {
      negativeHere = true;
    }
    if (negativeHere) {
      Locale currentLocale = Locale.getDefault();
      String currentLang = currentLocale.getLanguage();
      if (currentLang.equals("ar")) {
        NumberFormat nFormatter;
        Locale.Builder myBuilder = new Locale.Builder();
        Locale localeDotComma = myBuilder
          .setLanguage("ar")                             
          .setExtension('u', "nu-arab")                  
          .build();
        try {
          nFormatter = NumberFormat.getInstance(localeDotComma);
          Number parsedNum = nFormatter.parse(inString);
          floatValue = parsedNum.floatValue();
        }
        catch (ParseException e) {
          e.printStackTrace();
          floatValue = -1F;
        }
        return floatValue;
      } else {                      
        valueTest = inString.replace(",", ".");
      }
    } 
    floatValue = Float.valueOf(valueTest);
    return floatValue;
  }                                                                       

  /** quick sort                                                 
   * @param first - first index                                 
   * @param last - last index                                   
   * @param sort - int[] to sort                                
   */                                                           
  public static void quickSort(int first, int last, int[] sort) {
    int i = first;                                              
    int tmp;                                                    
    int j = last + 1;                                           
    if (first < last) {                                         
      while (true) {                                            
        if (i + 1 < sort.length) {                              
          i = i + 1;                                            
          if (sort[i] < sort[first]) {                          
            continue;                                           
          }                                                     
        }                                                       
        while (j - 1 > (-1)) {                                  
          j = j - 1;                                            
          if (sort[j] <= sort[first]) {                         
            break;                                              
          }                                                     
        }                                                       
        if (i < j) {                                            
          tmp = sort[i];                                        
          sort[i] = sort[j];                                    
          sort[j] = tmp;                                        
        } else {                                                
          break;                                                
        }                                                       
      }                                                         
      tmp = sort[first];                                        
      sort[first] = sort[j];                                    
      sort[j] = tmp;                                            
      quickSort(first, j - 1, sort);                            
      quickSort(j + 1, last, sort);                             
    }                                                           
  }                                                             
}
