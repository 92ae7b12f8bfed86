package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Placeholder art of the stand-in server, drawn in memory. Each theme PNG is sized in dp and
 * scaled by the density bucket: one solid shape in its own colour on a transparent background,
 * or, for the options panel's buttons, which have no text, a rounded box with the button's word.
 * "on", "off" and "grey" states of a thing differ clearly in colour. The theme zips hold these
 * PNGs at their root. A provider logo, and the picture of a program, person, channel or ad
 * banner, is a rounded box in its colour with its name or title.
 */
public final class Art {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    /**
     * Every theme file the app looks up (its drawable map), as "name shape widthDp heightDp colour";
     * colour MSO means the provider's highlight colour. The options panel's buttons have no text,
     * so theirs are WORD boxes: "name WORD widthDp heightDp colour word textColour".
     */
    private static final String[] THEME = {
            "arrow_down_black DOWN 24 24 1A1A1A",
            "arrow_down_grey DOWN 24 24 9E9E9E",
            "arrow_down_on DOWN 24 24 FF9800",
            "arrow_down_on_datepicker DOWN 32 24 FFC107",
            "arrow_right_blue RIGHT 24 24 1E88E5",
            "arrow_right_grid RIGHT 24 24 26A69A",
            "arrow_right_white RIGHT 24 24 FFFFFF",
            "arrow_up_grey UP 24 24 757575",
            "arrow_up_on_datepicker UP 32 24 FFB300",
            "back_off LEFT 40 40 B0A090",
            "back_on LEFT 40 40 FF7043",
            "center_bg_time RECT 96 40 37474F",
            "check_off RECT 32 32 A0B0A0",
            "check_on RECT 32 32 43A047",
            "circle_selected OVAL 16 16 FFFFFF",
            "circle_unselected OVAL 16 16 616161",
            "dots_more_off OVAL 40 16 A8A8A0",
            "dots_more_on OVAL 40 16 FFCA28",
            "edit_icon DIAMOND 32 32 8D6E63",
            "exit RECT 40 40 C62828",
            "folder_off RECT 48 36 B8A890",
            "folder_on RECT 48 36 FFB74D",
            "ic_launcher ROUND 48 48 MSO",
            "icon_alert UP 48 48 FDD835",
            "icon_fav_lg_off STAR 64 64 C49AAE",
            "icon_fav_lg_on STAR 64 64 E91E63",
            "icon_favorite_off STAR 40 40 B48CA0",
            "icon_favorite_off_grey STAR 40 40 5A5A5A",
            "icon_favorite_on STAR 40 40 EC407A",
            "icon_grid_off WORD 56 32 8CA8B8 GRID 1A1A1A",
            "icon_grid_off_grey WORD 56 32 5A5A5A GRID BDBDBD",
            "icon_grid_on WORD 56 32 29B6F6 GRID FFFFFF",
            "icon_info_off WORD 56 32 8CB8B8 INFO 1A1A1A",
            "icon_info_off_grey WORD 56 32 5A5A5A INFO BDBDBD",
            "icon_info_on WORD 56 32 00BCD4 INFO FFFFFF",
            "icon_rec OVAL 20 20 D32F2F",
            "icon_rec_off WORD 56 32 B89090 REC 1A1A1A",
            "icon_rec_off_grey WORD 56 32 5A5A5A REC BDBDBD",
            "icon_rec_on WORD 56 32 F44336 REC FFFFFF",
            "icon_series_rec DIAMOND 20 20 AD1457",
            "icon_watch_off WORD 56 32 90B090 WATCH 1A1A1A",
            "icon_watch_on WORD 56 32 4CAF50 WATCH FFFFFF",
            "info_lg_center ROUND 160 48 3949AB",
            "info_lg_left ROUND 160 48 5C6BC0",
            "info_lg_right ROUND 160 48 7986CB",
            "info_small ROUND 80 32 00897B",
            "info_small_center ROUND 80 32 26A69A",
            "info_small_left ROUND 80 32 4DB6AC",
            "info_small_right ROUND 80 32 80CBC4",
            "left_bg_time RECT 96 40 455A64",
            "more_off OVAL 40 40 A89CB8",
            "more_on OVAL 40 40 AB47BC",
            "pl_celebrity OVAL 120 160 8E24AA",
            "pl_celebrity_lg OVAL 180 240 9C27B0",
            "pl_movie RECT 120 180 1565C0",
            "pl_movie_lg RECT 200 300 1976D2",
            "pl_movie_sml RECT 60 90 1E88E5",
            "pl_sport RECT 160 120 EF6C00",
            "pl_tv RECT 160 120 2E7D32",
            "pl_tv_lg RECT 240 180 388E3C",
            "pl_tv_sml RECT 80 60 43A047",
            "remove_off CROSS 32 32 B71C1C",
            "right_bg_time RECT 96 40 546E7A",
            "search_off OVAL 40 40 A0A0C0",
            "search_on OVAL 40 40 42A5F5",
            "search_x CROSS 24 24 757575",
            "totalguide_xd ROUND 200 60 MSO",
            "tutorial_1 ROUND 320 480 00838F",
            "tutorial_2 ROUND 320 480 6A1B9A",
            "tutorial_3 ROUND 320 480 C0CA33",
            "tutorial_4 ROUND 320 480 D84315",
            "x_off CROSS 32 32 9E9E9E",
            "zip_locating_off OVAL 40 40 9CA8B0",
            "zip_locating_on OVAL 40 40 00E676",
    };

    /** The files of preLogin.zip: what the provider, sign-in and lineup screens show. */
    private static final String[] PRE_LOGIN = {
            "ic_launcher", "totalguide_xd", "back_off", "back_on", "x_off", "check_off", "check_on", "icon_alert",
            "arrow_right_white", "arrow_right_blue", "arrow_down_grey", "arrow_down_on", "zip_locating_off", "zip_locating_on",
    };

    private static final Map<String, String[]> SPECS = new LinkedHashMap<String, String[]>();

    static {
        for (String line : THEME) {
            String[] f = line.split(" ");
            SPECS.put(f[0], f);
        }
    }

    private Art() {
    }

    /** Pixels per dp for an Android density bucket; unknown names count as mdpi. */
    public static float scale(String density) {
        String d = density.toLowerCase();
        if (d.equals("ldpi")) return 0.75f;
        if (d.equals("hdpi")) return 1.5f;
        if (d.equals("xhdpi")) return 2f;
        if (d.equals("xxhdpi")) return 3f;
        if (d.equals("xxxhdpi")) return 4f;
        return 1f;
    }

    /** The theme file names (without ".png") of preLogin.zip (preLogin true) or res.zip (all). */
    public static String[] themeNames(boolean preLogin) {
        return preLogin ? PRE_LOGIN.clone() : SPECS.keySet().toArray(new String[0]);
    }

    /** A zip of "{name}.png" entries at its root. */
    public static byte[] themeZip(boolean preLogin, float scale, String providerColor) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : themeNames(preLogin)) {
            zip.putNextEntry(new ZipEntry(name + ".png"));
            zip.write(themePng(name, scale, providerColor));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** One theme PNG: its shape filled with its colour, on transparency. */
    public static byte[] themePng(String name, float scale, String providerColor) throws IOException {
        String[] f = SPECS.get(name);
        int w = Math.max(1, Math.round(Integer.parseInt(f[2]) * scale));
        int h = Math.max(1, Math.round(Integer.parseInt(f[3]) * scale));
        if (f[1].equals("WORD")) return label(f[5], f[4], f[6], w, h);
        Color colour = rgb(f[4].equals("MSO") ? providerColor : f[4]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colour);
        g.fill(shape(f[1], w, h));
        g.dispose();
        return png(img);
    }

    /** A provider logo: a rounded box in the provider colour with its name in the text colour. */
    public static byte[] logo(String name, String colour, String textColour, float scale) throws IOException {
        return label(name, colour, textColour, Math.round(240 * scale), Math.round(72 * scale));
    }

    /** A w x h rounded box in colour with text centred in textColour, wrapped and shrunk to fit. */
    public static byte[] label(String text, String colour, String textColour, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(rgb(colour));
        float corner = Math.min(w, h) / 3f;
        g.fill(new RoundRectangle2D.Float(0, 0, w, h, corner, corner));
        g.setColor(rgb(textColour));
        float size = Math.min(h * 0.4f, w * 0.2f) + 1;
        FontMetrics fm;
        List<String> lines;
        do {
            size -= 1;
            fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(Math.max(1f, size)));
            lines = wrap(text, fm, w * 0.9f);
        } while ((lines.size() * fm.getHeight() > h * 0.9f || widest(lines, fm) > w * 0.9f) && size > 6);
        g.setFont(fm.getFont());
        int y = (h - lines.size() * fm.getHeight()) / 2 + fm.getAscent();
        for (String line : lines) {
            g.drawString(line, (w - fm.stringWidth(line)) / 2, y);
            y += fm.getHeight();
        }
        g.dispose();
        return png(img);
    }

    /** Words of text in lines no wider than width where a word allows it. */
    private static List<String> wrap(String text, FontMetrics fm, float width) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && fm.stringWidth(longer) > width) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.add(line);
        return lines;
    }

    private static int widest(List<String> lines, FontMetrics fm) {
        int most = 0;
        for (String line : lines) most = Math.max(most, fm.stringWidth(line));
        return most;
    }

    private static Shape shape(String kind, int w, int h) {
        float m = Math.min(w, h) * 0.08f;
        float l = m, t = m, r = w - m, b = h - m, cx = w / 2f, cy = h / 2f;
        if (kind.equals("RECT")) return new Rectangle2D.Float(0, 0, w, h);
        if (kind.equals("ROUND")) return new RoundRectangle2D.Float(l, t, r - l, b - t, Math.min(w, h) / 4f, Math.min(w, h) / 4f);
        if (kind.equals("OVAL")) return new Ellipse2D.Float(l, t, r - l, b - t);
        if (kind.equals("DOWN")) return poly(new float[]{l, t, r, t, cx, b});
        if (kind.equals("UP")) return poly(new float[]{cx, t, r, b, l, b});
        if (kind.equals("RIGHT")) return poly(new float[]{l, t, r, cy, l, b});
        if (kind.equals("LEFT")) return poly(new float[]{r, t, l, cy, r, b});
        if (kind.equals("DIAMOND")) return poly(new float[]{cx, t, r, cy, cx, b, l, cy});
        if (kind.equals("STAR")) {
            float[] pts = new float[20];
            for (int i = 0; i < 10; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float rad = (i % 2 == 0 ? 1f : 0.45f) * (Math.min(w, h) / 2f - m);
                pts[2 * i] = cx + (float) (rad * Math.cos(a));
                pts[2 * i + 1] = cy + (float) (rad * Math.sin(a));
            }
            return poly(pts);
        }
        if (kind.equals("CROSS")) {
            Path2D.Float x = new Path2D.Float();
            x.moveTo(l, t);
            x.lineTo(r, b);
            x.moveTo(r, t);
            x.lineTo(l, b);
            return new BasicStroke(Math.min(w, h) * 0.22f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER).createStrokedShape(x);
        }
        throw new IllegalArgumentException("unknown shape " + kind);
    }

    private static Shape poly(float[] xy) {
        Path2D.Float p = new Path2D.Float();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    private static Color rgb(String hex) {
        return new Color(Integer.parseInt(hex, 16));
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
