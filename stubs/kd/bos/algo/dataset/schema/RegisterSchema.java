// Stand-in for the platform's function registry of the data-set SQL: the schema function calls are resolved against
package kd.bos.algo.dataset.schema;

public class RegisterSchema {
}
