/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the placeholder scenes: a plain listing, one object a line, "Type userID parentID", where
 * the parent is "-" for a root object and otherwise the user ID of an object listed above it.
 * Lines starting with '#' are comments. No geometry is read.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
        } finally {
            in.close();
        }
        Hashtable byId = new Hashtable();
        Vector roots = new Vector();
        String[] lines = split(text.toString(), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = split(line, ' ');
            if (f.length != 3) {
                throw new IOException(name + ": line " + (i + 1) + " needs type, id and parent");
            }
            Object3D o = create(f[0]);
            if (o == null) {
                throw new IOException(name + ": unknown type " + f[0]);
            }
            o.setUserID(Integer.parseInt(f[1]));
            if (f[2].equals("-")) {
                roots.addElement(o);
            } else {
                Object3D parent = (Object3D) byId.get(f[2]);
                if (parent == null) {
                    throw new IOException(name + ": parent " + f[2] + " not listed before line " + (i + 1));
                }
                hang(o, parent);
            }
            byId.put(f[1], o);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D create(String type) {
        if (type.equals("World")) {
            return new World();
        } else if (type.equals("Group")) {
            return new Group();
        } else if (type.equals("Camera")) {
            return new Camera();
        } else if (type.equals("Mesh")) {
            return new Mesh();
        } else if (type.equals("Sprite3D")) {
            return new Sprite3D();
        } else if (type.equals("Appearance")) {
            return new Appearance();
        } else if (type.equals("Texture2D")) {
            return new Texture2D(new Image2D(Image2D.RGB, 1, 1));
        } else if (type.equals("Background")) {
            return new Background();
        } else if (type.equals("AnimationController")) {
            return new AnimationController();
        }
        return null;
    }

    /** Puts the object where its parent type holds such objects. */
    private static void hang(Object3D o, Object3D parent) throws IOException {
        if (o instanceof AnimationController) {
            parent.controllers.addElement(o);
        } else if (o instanceof Background && parent instanceof World) {
            ((World) parent).setBackground((Background) o);
        } else if (o instanceof Node && parent instanceof Group) {
            ((Group) parent).addChild((Node) o);
            // The first camera under a world is its active camera.
            if (o instanceof Camera && parent instanceof World && ((World) parent).getActiveCamera() == null) {
                ((World) parent).setActiveCamera((Camera) o);
            }
        } else if (o instanceof Appearance && parent instanceof Mesh) {
            ((Mesh) parent).addSubmesh((Appearance) o);
        } else if (o instanceof Texture2D && parent instanceof Appearance) {
            Appearance a = (Appearance) parent;
            int unit = 0;
            while (a.getTexture(unit) != null) {
                unit++;
            }
            a.setTexture(unit, (Texture2D) o);
        } else {
            throw new IOException(o.getClass().getName() + " cannot hang under " + parent.getClass().getName());
        }
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
