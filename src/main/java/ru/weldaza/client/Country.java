/*
 * Derives a two-letter country code for a route profile and prefixes its label with the matching
 * flag emoji. The code comes from explicit two-letter country fields first. Next comes a flag pair
 * in the label, fields or description. Last come Russian or English country and city names.
 */
package ru.weldaza.client;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Country {
    /**
     * Each row pairs a lowercase code with name stems matched case-insensitively anywhere in the
     * text. Rows are tried in order, so earlier rows win when several places appear.
     */
    static final String[][] NAMES = {
        {"ru","росси|russia|moscow|москв"}, {"de","герман|germany|frankfurt|франкф"}, {"nl","нидерланд|голланд|netherlands|amsterdam|амстердам"},
        {"fi","финлян|finland|helsinki|хельсинки"}, {"fr","франц|france|paris|париж"}, {"us","сша|united states|america|new york|miami"},
        {"gb","британ|англи|united kingdom|london|лондон"}, {"se","швеци|sweden|stockholm|стокгольм"}, {"ch","швейцар|switzerland|zurich"},
        {"pl","польш|poland|warsaw|варшав"}, {"lv","латви|latvia|riga|рига"}, {"lt","литв|lithuania|vilnius"}, {"ee","эстон|estonia|tallinn"},
        {"tr","турци|turkey|türkiye|istanbul|стамбул"}, {"kz","казах|kazakhstan"}, {"jp","япони|japan|tokyo|токио"},
        {"sg","сингапур|singapore"}, {"hk","гонконг|hong kong"}, {"ca","канад|canada"}, {"cz","чехи|czech|prague|прага"},
        {"at","австри|austria|vienna"}, {"es","испани|spain|madrid"}, {"it","итали|italy|milan"}, {"ua","украин|ukraine"},
        {"ro","румыни|romania"}, {"bg","болгар|bulgaria"}, {"am","армени|armenia"}, {"ge","грузи|georgia"}, {"au","австрали|australia"},
        {"br","бразил|brazil"}, {"in","индия|india"}, {"no","норвеги|norway"}, {"dk","дани|denmark"}, {"il","израил|israel"}, {"ae","эмират|emirates|dubai|дубай"}
    };
    /**
     * Two adjacent regional-indicator symbols form a flag, and subtracting U+1F1E6 from each gives
     * a letter. The pair for D then E yields de. Any other code point between them resets the
     * pending one.
     */
    static String code(JSONObject p){ if(p==null) return ""; JSONObject m=p.optJSONObject("meta"); String[] known={p.optString("countryCode"),p.optString("country"), m==null?"":m.optString("countryCode"), m==null?"":m.optString("country")}; for(String value:known) if(value.matches("[A-Za-z]{2}")) return value.toLowerCase(Locale.ROOT); StringBuilder builder=new StringBuilder(RoutePolicy.label(p)); for(String value:known) builder.append(' ').append(value); String text=builder.append(' ').append(p.optString("description")).toString(); int pending=0; for(int i=0;i<text.length();){ int cp=text.codePointAt(i); i+=Character.charCount(cp); if(cp>=0x1F1E6&&cp<=0x1F1FF){ if(pending!=0) return "" + (char)('a'+pending-0x1F1E6) + (char)('a'+cp-0x1F1E6); pending=cp; } else pending=0; } for(String[] item:NAMES) if(Pattern.compile(item[1],Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE).matcher(text).find()) return item[0]; return ""; }
    /**
     * The inverse mapping: 0x1F185 plus 'a' (0x61) is 0x1F1E6, the indicator for A. Anything but
     * two lowercase letters gives an empty string.
     */
    static String flag(String code){ if(!code.matches("[a-z]{2}")) return ""; return new String(Character.toChars(0x1F185+code.charAt(0)))+new String(Character.toChars(0x1F185+code.charAt(1))); }
    /**
     * A label that already contains a regional indicator is returned unchanged, so no second flag
     * is added.
     */
    static String display(JSONObject profile,String label){ String base=RoutePolicy.cleanLabel(label); String flag=flag(code(profile)); for(int i=0;i<base.length();){ int cp=base.codePointAt(i); i+=Character.charCount(cp); if(cp>=0x1F1E6&&cp<=0x1F1FF) return base; } return flag.isEmpty()?base:flag+" "+base; }
}
