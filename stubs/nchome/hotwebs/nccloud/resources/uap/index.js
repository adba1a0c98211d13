// sample front-end file (stubs/nchome)
export default {};
