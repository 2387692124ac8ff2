package com.ixdaria.cardgame;

import com.janoside.json.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports the coefficients and bias found in linear classifier models.
 *
 * It can load weights from a JSON file, or accept weights passed in at runtime.
 */
public class CardGameAIEngineWeights {
    private static final Logger logger = LoggerFactory.getLogger(CardGameAIEngineWeights.class.getSimpleName());

    private List<Number> weights;

    // Returns the weight at the given index, or 0 if out of range.
    //
    public double getWeight(int index) {
        // Missing weights read as 0. With 0 the multiplicative weight is 1, so applyLinearFunction
        // returns the value unchanged.
        if (weights == null || index >= weights.size()) {
            logger.info("No weights or weight out of bounds");
            return 0;
        }

        return weights.get(index).doubleValue();
    }

    public double getMultiplicativeWeight(int index) {
        return Math.pow(2, getWeight(index));
    }

    // Applies a simple linear function to a value using specified multiplicative and additive indices.
    //
    // 2^weights[mulIndex] * feature + weights[addIndex]
    //
    public double applyLinearFunction(double value, int mulIndex, int addIndex) {
        return getMultiplicativeWeight(mulIndex) * value + getWeight(addIndex);
    }

    // Load a list of weights from a resource in the jar.
    //
    public void loadWeights(Class<?> clazz, String resourcePath) {
        // A relative path resolves against the package of clazz. A path starting with "/" resolves
        // from the classpath root.
        try (InputStream inputStream = clazz.getResourceAsStream(resourcePath)) {

            if (inputStream == null) {
                throw new IllegalArgumentException("File not found: " + resourcePath);
            }

            String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            this.weights = new JsonArray(content).toList();
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers see no checked exception.
            throw new RuntimeException(e);
        }
    }

    // Load a list of weights from a file on disk.
    //
    public void setWeightsFromFile(String path) {
        this.weights = loadWeightsFromFile(path);
    }

    public static List<Number> loadWeightsFromFile(String path) {
        Path file = Path.of(path);

        try (InputStream inputStream = Files.newInputStream(file)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("File not found: " + file);
            }

            String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            return new JsonArray(content).toList();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void saveWeights(List<Number> weights, String fileName) {
        JsonArray jsonArray = new JsonArray(weights);
        Path path = Path.of(fileName);

        try {
            // This replaces any existing file of that name.
            Files.writeString(path, jsonArray.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns the internal list of weights, or null if there are none
    //
    public List<Number> getWeights() {
        // This is the stored list itself, not a copy, and setWeights keeps the caller's list the
        // same way.
        return weights;
    }

    public void setWeights(List<Number> weights) {
        this.weights = weights;
    }
}
