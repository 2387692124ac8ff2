/*
 * Builds linked shader programs from raw text resources, caches them by name and recreates their
 * GL objects on request. The constructor registers with the dependency injector and relies on
 * injection to fill appContext and openGLAssetManager through the setters before it registers
 * itself with the asset manager. loadShaderProgram reads, compiles and links a vertex and a
 * fragment shader on the first request for a name. reloadOpenGLAssets, reached through that
 * asset-manager registration, walks every cached program so each can recreate its own GL state.
 */
package com.ixdaria.mobilestorm.shaders;

import android.content.Context;

import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaderProgramLoader implements OpenGLAssetLoader {

    private static final Logger logger = LoggerFactory.getLogger("ShaderProgramLoader");

    private Context appContext;
    private Map<String, ShaderProgram> shaderProgramsByName;
    private OpenGLAssetManager openGLAssetManager;

    public ShaderProgramLoader() {
        this.shaderProgramsByName = new HashMap<>();

        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);

        // openGLAssetManager is dereferenced right away, so the injection request above must
        // already have set it or construction throws a NullPointerException.
        openGLAssetManager.registerAssetLoader(this);
    }

    public ShaderProgram loadShaderProgram(String name, int vertexShaderResourceId, int fragmentShaderResourceId, String[] attributes) {
        // The name alone is the cache key: a later call with the same name returns the first
        // program and ignores any new resource ids or attributes.
        if (!shaderProgramsByName.containsKey(name)) {
            String vertexShaderSource = RawResourceReader.readTextFileFromRawResource(appContext, vertexShaderResourceId);
            Shader vertexShader = new Shader(ShaderType.VertexShader, vertexShaderSource);
            vertexShader.compile();

            String fragmentShaderSource = RawResourceReader.readTextFileFromRawResource(appContext, fragmentShaderResourceId);
            Shader fragmentShader = new Shader(ShaderType.FragmentShader, fragmentShaderSource);
            fragmentShader.compile();

            ShaderProgram shaderProgram = new ShaderProgram(vertexShader, fragmentShader, attributes);
            shaderProgram.link();

            shaderProgramsByName.put(name, shaderProgram);
        }

        return shaderProgramsByName.get(name);
    }

    @Override
    public void reloadOpenGLAssets() {
        logger.trace("ShaderProgramLoader.reloadOpenGLAssets, re-loading ShaderPrograms: {}", shaderProgramsByName.size());

        for (ShaderProgram shaderProgram : shaderProgramsByName.values()) {
            shaderProgram.reloadOpenGLAssets();
        }
    }

    public void setAppContext(Context context) {
        this.appContext = context;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }
}
