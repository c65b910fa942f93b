// Stand-in for the monitoring agent's loader: merges the plug-in's @Weaving classes into the classes
// of the same name as they load. Started with -javaagent:<stubs jar>=<plugin jar>.
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    private final Map<String, ClassReader> weaves = new HashMap<>();

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        Weaver weaver = new Weaver();
        JarFile jar = new JarFile(pluginJar);
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                try (InputStream in = jar.getInputStream(entry)) {
                    ClassReader reader = new ClassReader(in);
                    ClassNode node = new ClassNode();
                    reader.accept(node, ClassReader.SKIP_CODE);
                    if (node.invisibleAnnotations != null) {
                        for (AnnotationNode annotation : node.invisibleAnnotations) {
                            if (WEAVING.equals(annotation.desc)) {
                                weaver.weaves.put(node.name, reader);
                            }
                        }
                    }
                }
            }
        }
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(weaver);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        ClassReader weaveReader = weaves.get(name);
        if (weaveReader == null) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, ClassReader.EXPAND_FRAMES);
            ClassNode weave = new ClassNode();
            weaveReader.accept(weave, ClassReader.EXPAND_FRAMES);
            merge(target, weave);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("weaver", t);
            return null;
        }
    }

    private static void merge(ClassNode target, ClassNode weave) {
        for (FieldNode field : weave.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : weave.methods) {
            if ("<init>".equals(method.name)) {
                for (MethodNode constructor : target.methods) {
                    if ("<init>".equals(constructor.name) && constructor.desc.equals(method.desc)) {
                        appendInitialisers(constructor, method, weave.superName);
                    }
                }
                continue;
            }
            renameLambdas(method, weave.name);
            MethodNode origin = find(target, method.name, method.desc);
            if (origin != null) {
                origin.name += "$origin";
                origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                callOrigin(method, target.name, origin);
            }
            target.methods.add(method);
        }
    }

    private static MethodNode find(ClassNode target, String name, String desc) {
        for (MethodNode method : target.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    /** The weave's lambda$ bodies would clash with the target's own: they and their handles are renamed. */
    private static void renameLambdas(MethodNode method, String owner) {
        if (method.name.startsWith("lambda$")) {
            method.name += "$weave";
        }
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof InvokeDynamicInsnNode) {
                Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Handle) {
                        Handle h = (Handle) args[i];
                        if (h.getOwner().equals(owner) && h.getName().startsWith("lambda$")) {
                            args[i] = new Handle(h.getTag(), owner, h.getName() + "$weave", h.getDesc(), h.isInterface());
                        }
                    }
                }
            }
        }
    }

    /** Each OriginMethod.call() becomes a call of the renamed original with this and the method's own arguments. */
    private static void callOrigin(MethodNode method, String owner, MethodNode origin) {
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ORIGIN.equals(((MethodInsnNode) insn).owner)) {
                InsnList call = new InsnList();
                int slot = 0;
                if (!isStatic) {
                    call.add(new VarInsnNode(ALOAD, slot++));
                }
                for (Type arg : Type.getArgumentTypes(origin.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
                if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
                    call.add(new InsnNode(ACONST_NULL));
                }
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
    }

    /** The weave constructor's code after its super() call runs before each return of the target constructor. */
    private static void appendInitialisers(MethodNode constructor, MethodNode weave, String superName) {
        AbstractInsnNode start = weave.instructions.getFirst();
        while (!(start instanceof MethodInsnNode && start.getOpcode() == INVOKESPECIAL
                && ((MethodInsnNode) start).owner.equals(superName) && "<init>".equals(((MethodInsnNode) start).name))) {
            start = start.getNext();
        }
        for (AbstractInsnNode ret : constructor.instructions.toArray()) {
            if (ret.getOpcode() == RETURN) {
                Map<LabelNode, LabelNode> labels = new HashMap<>();
                for (AbstractInsnNode insn = start.getNext(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof LabelNode) {
                        labels.put((LabelNode) insn, new LabelNode());
                    }
                }
                InsnList copy = new InsnList();
                for (AbstractInsnNode insn = start.getNext(); insn != null; insn = insn.getNext()) {
                    if (insn.getOpcode() != RETURN && !(insn instanceof LineNumberNode)) {
                        copy.add(insn.clone(labels));
                    }
                }
                constructor.instructions.insertBefore(ret, copy);
            }
        }
    }
}
