/*
 * Builds a FlowMapDelete class with Javassist that has two markDelete overloads, runs it through
 * FlowElementRedef.transform and reads the bytecode back. Comparing code lengths shows that only
 * the overload taking an IData got code added.
 */
package wm.bci.internal.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;

class FlowElementRedefTest {

    @Test
    void onlyTheListedParameterTypesGetTheProbe() throws Exception {
        CtClass flowMapDelete = new ClassPool(true).makeClass("com.wm.lang.flow.FlowMapDelete");
        flowMapDelete.addField(CtField.make("public Object mapPath;", flowMapDelete));
        // An empty body compiles to a single return instruction, so its code length is 1.
        flowMapDelete.addMethod(CtNewMethod.make("public void markDelete(com.wm.data.IData pipeline) {}", flowMapDelete));
        flowMapDelete.addMethod(CtNewMethod.make("public void markDelete(String path) {}", flowMapDelete));

        // The name is in internal form with slashes; null stands for the class being redefined and
        // the protection domain, so this is a first load.
        byte[] transformed = new FlowElementRedef().transform(getClass().getClassLoader(),
            "com/wm/lang/flow/FlowMapDelete", null, null, flowMapDelete.toBytecode());

        CtClass result = new ClassPool(true).makeClass(new ByteArrayInputStream(transformed));
        assertTrue(codeLength(result, "(Lcom/wm/data/IData;)V") > 1);
        // A length still at 1 means the String overload kept only its return instruction.
        assertEquals(1, codeLength(result, "(Ljava/lang/String;)V"));
    }

    private static int codeLength(CtClass ctClass, String descriptor) throws NotFoundException {
        return ctClass.getMethod("markDelete", descriptor).getMethodInfo().getCodeAttribute().getCodeLength();
    }
}
