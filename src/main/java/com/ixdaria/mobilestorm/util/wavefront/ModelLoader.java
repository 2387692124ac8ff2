/*
 * Loads an OBJ asset's bytes, decodes them as UTF-8 and parses them line by line into a Model.
 * parse collects the "v" and "vn" vectors in read order and hands each "f" line to addFace.
 * addFace looks up its corners by index, splits the face into triangles and appends flat xyz runs
 * to two parallel lists of positions and normals, which become the Model's arrays. An error on any
 * line is rethrown with the line number and text, then again with the asset path.
 */
package com.ixdaria.mobilestorm.util.wavefront;

import com.ixdaria.android.AssetHelper;
import com.ixdaria.dependencies.DependencyInjector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Wavefront OBJ meshes from the app's assets: "v" positions, "vn" normals, "vt" texture
 * coordinates (accepted, but unused: models are drawn untextured) and "f" faces of three or more
 * corners ("v", "v/vt", "v//vn" or "v/vt/vn"; negative indices count from the end; polygons are
 * split into a fan of triangles). Corners without a normal get their face's normal. Other lines
 * (o, g, s, usemtl, mtllib, comments) are ignored.
 */
public class ModelLoader {
    private static final Logger logger = LoggerFactory.getLogger(ModelLoader.class.getSimpleName());

    private AssetHelper assetHelper;

    public ModelLoader() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, AssetHelper.class);
    }

    /**
     * Returns a new Model for each call. Throws if the asset cannot be read or parsed.
     */
    public Model load(String assetPath) {
        byte[] bytes = this.assetHelper.getAssetBytes(assetPath);

        if (bytes == null) {
            throw new RuntimeException("Model asset not found: " + assetPath);
        }

        try {
            return parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new RuntimeException("Error loading model: " + assetPath, e);
        }
    }

    private Model parse(String objText) {
        List<float[]> vertexPositions = new ArrayList<>();
        List<float[]> vertexNormals = new ArrayList<>();
        List<Float> positions = new ArrayList<>();
        List<Float> normals = new ArrayList<>();

        // Splitting on LF or CRLF lets both line endings parse alike. Blank lines and "#" lines
        // are skipped after trimming.
        String[] lines = objText.split("\r?\n");
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // Splitting on runs of whitespace means extra spaces or tabs between values do not
            // create empty fields.
            String[] fields = line.split("\\s+");

            try {
                switch (fields[0]) {
                    case "v":
                        // A "v" line with fewer than three numbers throws
                        // ArrayIndexOutOfBoundsException, which the catch below turns into a
                        // bad-line error. Extra values such as w are ignored.
                        vertexPositions.add(new float[]{Float.parseFloat(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3])});
                        break;
                    case "vn":
                        vertexNormals.add(new float[]{Float.parseFloat(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3])});
                        break;
                    case "vt":
                        break;
                    case "f":
                        addFace(fields, vertexPositions, vertexNormals, positions, normals);
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                throw new RuntimeException("Bad OBJ line " + (lineIndex + 1) + ": " + line, e);
            }
        }

        // A file with vertices but no faces yields no triangles, so it is rejected rather than
        // built into an empty Model.
        if (positions.isEmpty()) {
            throw new RuntimeException("OBJ has no faces");
        }

        // Each triangle adds 3 corners of 3 floats, so 9 position floats make one triangle.
        logger.debug("Parsed OBJ: {} vertices, {} normals, {} triangles", vertexPositions.size(), vertexNormals.size(), positions.size() / 9);

        return new Model(toArray(positions), toArray(normals));
    }

    private static void addFace(String[] fields, List<float[]> vertexPositions, List<float[]> vertexNormals, List<Float> positions, List<Float> normals) {
        int cornerCount = fields.length - 1;
        if (cornerCount < 3) {
            throw new IllegalArgumentException("A face needs 3 corners");
        }

        float[][] cornerPositions = new float[cornerCount][];
        float[][] cornerNormals = new float[cornerCount][];

        for (int i = 0; i < cornerCount; i++) {
            // The -1 limit keeps empty fields. "3//5" gives ["3","","5"], so the normal is at
            // index 2, while "3/7" gives only two fields and no normal.
            String[] indices = fields[i + 1].split("/", -1);
            cornerPositions[i] = vertexPositions.get(resolveIndex(indices[0], vertexPositions.size()));

            if (indices.length > 2 && !indices[2].isEmpty()) {
                cornerNormals[i] = vertexNormals.get(resolveIndex(indices[2], vertexNormals.size()));
            }
        }

        // This is the cross product of edges AB and AC from the first three corners. It is left
        // unnormalized because Model divides each normal by its length.
        float[] faceNormal = faceNormal(cornerPositions[0], cornerPositions[1], cornerPositions[2]);

        // Fan triangulation: corners 0,1,2,3 give triangles (0,1,2) and (0,2,3), and a triangle
        // gives only (0,1,2).
        for (int i = 1; i + 1 < cornerCount; i++) {
            for (int corner : new int[]{0, i, i + 1}) {
                float[] normal = (cornerNormals[corner] != null) ? cornerNormals[corner] : faceNormal;

                for (int axis = 0; axis < 3; axis++) {
                    positions.add(cornerPositions[corner][axis]);
                    normals.add(normal[axis]);
                }
            }
        }
    }

    /**
     * OBJ indices start at 1; negative ones count back from the last element read so far.
     */
    private static int resolveIndex(String index, int count) {
        int value = Integer.parseInt(index);
        // With 10 vertices read so far, index 10 maps to 9 and -1 also maps to 9, the last one.
        // Index 0 gives -1, which makes the list lookup throw.
        return (value < 0) ? count + value : value - 1;
    }

    private static float[] faceNormal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];

        return new float[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    private static float[] toArray(List<Float> values) {
        float[] result = new float[values.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }

        return result;
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }
}
