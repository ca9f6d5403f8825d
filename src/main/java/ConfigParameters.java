/**
 * Returns fixed setting strings by key, and returns an empty string for an unknown key. siteUrl
 * and shareUrl end with the language code, which is the first two characters of the
 * microedition.locale property. If the property is missing, shorter than two characters, or not in
 * the supported list, the code is "en".
 */
class ConfigParameters {

  public String get(String parameter) {
    if (parameter.equals("site")) {
      return "Examplesite";
    } else if (parameter.equals("game")) {
      return "Minesweeper";
    } else if (parameter.equals("version")) {
      return "1.5";
    } else if (parameter.equals("scoreparam1")) {
      return "37";
    } else if (parameter.equals("scoreparam2")) {
      return "11";
    } else if (parameter.equals("siteUrl")) {
      return "http://www.gamesite.example/?lang=" + get("language");
    } else if (parameter.equals("shareUrl")) {
      return "http://m.facebook.com/sharer.php?u=http://www.gamesite.example/index.php?gameid=6&lang=" + get("language");
    } else if (parameter.equals("language")) {
      String locale = System.getProperty("microedition.locale");
      String language = (locale == null || locale.length() < 2) ? "en" : locale.substring(0, 2);
      String languages = "en,de,es,pt,it,fr";
      if (languages.indexOf(language) < 0) {
        return "en";
      }
      return language;
    }
    return "";
  }
}
